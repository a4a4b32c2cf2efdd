/*
 * Main runs the app's one-activity navigation, drawing each screen into a shared page after
 * section() resets the per-screen state. For enrolled members, section() also adds the bottom
 * navigation and a tappable status line. Enrollment, profile, settings categories and the
 * connection diagnostics all render this way. Results from document pickers and child activities
 * return through activityResult, chosen by request code. A self-rescheduling tick on the main
 * looper runs between onStart and onStop, refreshing membership and the on-screen status. The
 * shared PeerHub supplies identity, mail and transports, and its foreground flag decides whether
 * links close when the app leaves.
 */
package org.zennero.pilot;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Main extends Page {
    Mail mail;
    FriendInvites invites;
    SocialScreens social;
    NicknameFile nicknameFile;
    EnrollmentForm joinForm;
    Identity identity;
    PeerHub hub;
    TextView status, live;
    /**
     * Title of the screen now shown. Back navigation, the saved-state flag and delayed callbacks
     * compare against it, so it must match the exact strings passed to section().
     */
    String current = "";
    boolean started;
    /**
     * Serialized enrollment request kept between launching the save-document picker (request 71)
     * and its result. It is cleared on cancel, on failure and after writing, so one request is
     * written at most once.
     */
    byte[] pendingRequest;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Every run asks for a non-forced membership refresh, updates the status views, then reposts
     * itself after 2500 ms. It keeps running until onStop removes it.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        identity.online.refresh(false, null);
        refresh();
        ui.postDelayed(this, 2500);
    }};

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // All screens share one PeerHub instance, and identity and mail are taken from it so they
        // refer to the same objects the transports use.
        hub = PeerHub.get(this);
        identity = hub.identity;
	mail = hub.mail;
        invites = new FriendInvites(this);
        social = new SocialScreens(this);
        nicknameFile = new NicknameFile(this);
        // After recreate() from a theme change, the saved flag brings the user back to the
        // Appearance settings instead of Home, but only if still enrolled.
        if (saved != null && saved.getBoolean("appearance") && enrolled()) category("Appearance");
        else home();
        // Handles an invitation link that launched the activity; later links arrive through
        // onNewIntent.
        openInvitation(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the stored intent keeps getIntent consistent with the link just received.
        setIntent(i);
        openInvitation(i);
    }

    private void openInvitation(Intent i) {
        // Only view intents carry invitation links; launcher and other intents are ignored.
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return;
        String invitation = FriendInvites.fromLink(i.getData());
        // Swapping in an empty intent means later reads of getIntent no longer see the link, so it
        // is handled once.
        setIntent(new Intent());
        if (invitation == null) say("Invalid District Signal invitation link.");
        else if (enrolled()) say("This installation is already a member.");
        else {
            // enrollment() must run first because it creates joinForm, which populate then fills
            // with the invitation.
            enrollment();
            joinForm.populate(invitation);
        }
    }

    /**
     * Membership is decided only by whether the private "identity" preferences hold a "member"
     * key, not by certificate validity.
     */
    boolean enrolled() { return getSharedPreferences("identity", MODE_PRIVATE).contains("member"); }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        hub.foreground = true;
        // Scheduled membership checks apply only to enrolled installations; the tick is posted for
        // everyone so status views stay current.
        if (enrolled()) identity.online.schedule();
        ui.post(tick);
    }

    @Override protected void onStop() {
        // The tick is removed before anything else so no refresh runs against a stopping activity.
        ui.removeCallbacks(tick);
        started = false;
        // Expanded items are collapsed when leaving, and the social screen is redrawn only if
        // something was actually expanded.
        if (!mail.rules.expanded.isEmpty()) { mail.rules.expanded.clear(); social.redraw(); }
        hub.foreground = false;
        // Links survive leaving the foreground only when background operation is active; otherwise
        // they close with a reason shown in diagnostics.
        if (!hub.backgroundActive) hub.close("Disconnected · app left foreground");
        super.onStop();
    }

    @Override protected void onDestroy() {
        // The enrollment form may be absent on most screens, hence the null check; the social
        // screens always exist after onCreate.
        if (joinForm != null) joinForm.close();
        social.close();
        super.onDestroy();
    }

    void section(String title) {
        // Closing the previous enrollment form releases it before a new screen replaces it;
        // enrollment screens recreate it after calling section().
        if (joinForm != null) { joinForm.close(); joinForm = null; }
        current = title;
        // Clearing live and status stops refresh() from writing into views of the previous screen;
        // the diagnostics screen and the enrolled branch below set them again.
        live = null;
        status = null;
        social.leave();
        page(title);
        if (enrolled()) {
            // Sub-screens highlight their parent tab: "Conversation" marks Messages and "Post"
            // marks Home; any other title marks itself.
            String active = title.equals("Conversation") ? "Messages" : title.equals("Post") ? "Home" : title;
            navigation(active, this::go);
            status = label("", 13, accent);
            status.setMinHeight(dp(touch));
            pad(status, 8, 0);
            status.setFocusable(true);
            // Tapping the status line opens the Connections diagnostics screen.
            status.setOnClickListener(v -> diagnostics());
            bar.addView(status);
            // Fills the new status line right away instead of waiting up to 2.5 s for the next
            // tick.
            refresh();
        }
    }

    /**
     * Routes a navigation destination to its screen. Any unknown value, including null from a
     * result without a "screen" extra, falls back to home().
     */
    void go(String destination) {
        switch (destination == null ? "" : destination) {
            case "Messages": social.friends(true); break;
            case "Create": social.compose(""); break;
	    case "Observations":
		// Observations opens as a child activity with request 85, and its result names the next
		// destination passed back into go(). When the feature is off, nothing happens.
		if (settings.getBoolean("observations", true)) startActivityForResult(new Intent(this, Observations.class), 85);
		break;
            case "Profile": profile(); break;
            default: home(); break;
        }
    }

    void profile() {
        section("Profile");
        String display = settings.getString("profileName", "");
        String username = settings.getString("username", "");
        // Username and display name each appear only when set, with the username prefixed by "@".
        if (!username.isEmpty()) text("@" + username, 16);
        if (!display.isEmpty()) text(display, 22);
        button("Edit profile", () -> AccountScreen.open(this));
	button("Profile picture", social.visibility::editAvatar);
        button("Friends", () -> social.friends(false));
        if (settings.getBoolean("groups", true)) button("Groups", social::groups);
        // Saved Posts needs both the feed and bookmarks settings enabled, matching how the Social
        // settings hide bookmarks when the feed is off.
        if (settings.getBoolean("feed", true) && settings.getBoolean("bookmarks", true)) {
            button("Saved Posts", () -> social.feed(true));
        }
        button("Invite a Friend", invites::open);
        button("Connections", this::diagnostics);
        button("Settings", this::preferences);
        // Shortcuts hidden from the bottom navigation in Appearance reappear here as buttons. For
        // example, with "nav.Create" false a Create button is added. Observations is added only
        // while that feature is enabled.
        for (String item : new String[] { "Messages", "Create", "Observations" }) {
            if (!settings.getBoolean("nav." + item, true)
                    && (!item.equals("Observations") || settings.getBoolean("observations", true))) {
                button(item, () -> go(item));
            }
        }
    }

    void enrollment() {
        section("Create your account");
        // The form is created after section(), because section() closes and clears any previous
        // form.
        joinForm = new EnrollmentForm(this, false);
        button("Advanced Enrollment", this::advancedEnrollment);
        attribution();
    }

    void attribution() {
        text("Your network. Your frequency.", 15);
        button("A project by Riverbend Works", () -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://riverbend.example"))));
    }

    void advancedEnrollment() {
        section("Advanced Enrollment");
        joinForm = new EnrollmentForm(this, true);
        // Builds an enrollment request for offline signing and asks the user where to save it; the
        // write happens later in activityResult.
        button("Save USB enrollment request", () -> {
            try {
                // An active form skips the action, which prevents starting a second request while
                // one is in progress.
                if (!joinForm.active()) {
                    // The request is serialized to UTF-8 JSON bytes before the picker opens,
                    // because the picker result arrives in a later callback.
                    pendingRequest = identity.request(joinForm.value()).toString().getBytes("UTF-8");
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json");
                    i.putExtra(Intent.EXTRA_TITLE, "zennero-request.json");
                    startActivityForResult(i, 71);
                }
            } catch (Exception e) { say(problem(e)); }
        });
        button("Import signed membership", () -> {
            if (!joinForm.active()) {
                // Any file type is accepted here; the content is checked when read in
                // activityResult.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), 72);
            }
        });
        button("Back to registration", this::enrollment);
    }

    @Override protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results end here; for the save request, the held bytes are dropped so
        // a stale request is never written later.
        if (resultCode != RESULT_OK || data == null) {
            if (requestCode == 71) pendingRequest = null;
            return;
        }
        try {
            if (requestCode == 85) {
                // The Observations result carries the screen to show next, and it needs no Uri, so
                // it is handled before the Uri check.
                go(data.getStringExtra("screen"));
                return;
            }
            // All remaining request codes need a document Uri, so a result without one is ignored.
            if (data.getData() == null) return;
	    if (requestCode == 87) {
		nicknameFile.exported(data.getData());
		return;
	    }
	    if (requestCode == 88) {
		nicknameFile.imported(data.getData());
		return;
	    }
            if (requestCode == 86) {
                social.visibility.avatar(data.getData());
                return;
            }
            if (requestCode == 84) {
                social.photo(data.getData());
                return;
            }
            if (requestCode == 71) {
                // Bytes can be missing if the request was never built in this activity instance,
                // so the user is asked to create it again.
                if (pendingRequest == null) throw new IOException("Create the request again");
                // The "wt" mode truncates the document, so an overwritten file holds only the new
                // request.
                try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    out.write(pendingRequest);
                }
                say("Request saved. Transfer it privately to the test operator.");
            } else if (requestCode == 72) {
                String certificate;
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] part = new byte[1024];
                    // Reads in 1024-byte chunks and rejects files over 4096 bytes before buffering
                    // them. For example, four full chunks reach 4096, and any further byte throws.
                    for (int n; (n = in.read(part)) != -1; ) {
                        if (out.size() + n > 4096) throw new IOException("Invalid membership file");
                        out.write(part, 0, n);
                    }
                    // The file must be a JSON object with a string "certificate" field; anything
                    // else throws and is explained to the user below.
                    certificate = new JSONObject(out.toString("UTF-8")).getString("certificate");
                }
                // Installing the certificate is what makes the installation a member; diagnostics
                // then shows the new membership state.
                identity.install(certificate);
                diagnostics();
                say("Signed membership imported successfully.");
            }
        } catch (Exception e) { say(EnrollmentForm.explain(e)); }
        finally { if (requestCode == 71) pendingRequest = null; }
    }

    void home() {
        if (!enrolled()) {
            enrollment();
            return;
        }
        // A pending privacy choice blocks Home until the user continues; the toggle writes
        // "profileEnabled" directly, defaulting to off.
        if (settings.getBoolean("privacySetupPending", false)) {
            section("Choose your privacy settings");
            text("Your friends list and original Observations stay private. You can change these choices in Settings.", 16);
            toggle("Share my display name and biography with connected peers", "profileEnabled", false, () -> {});
            text("Your name is hidden on invitations until you choose to share it in Invite a Friend.", 15);
            primary("Continue to Home", () -> {
                // The pending flag is removed before home() runs again, so the second call falls
                // through to the feed instead of looping.
                settings.edit().remove("privacySetupPending").apply();
                home();
            });
            return;
        }
        social.feed(false);
    }

    boolean btPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API level 31, so earlier versions
        // always report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    void connect(String transport, boolean listen, String address) {
        hub.start(transport, listen, address);
        // The foreground service starts only when background operation is enabled and at least one
        // session exists.
        if (settings.getBoolean("background", false) && !hub.sessions.isEmpty()) {
            try { startForegroundService(new Intent(this, PeerService.class)); }
            catch (RuntimeException e) { hub.notice = "Android requires District Signal to stay in the foreground"; }
        }
        refresh();
    }

    void choosePeer(Runnable done) {
        Map<String, String> peers = mail.recipients();
        if (peers.isEmpty()) { say("Connect to an invited peer first"); return; }
        // Fingerprints and names form parallel arrays in one key order, so a dialog index maps
        // back to the right fingerprint.
        String[] fingerprints = peers.keySet().toArray(new String[0]);
        String[] names = new String[fingerprints.length];
        for (int i = 0; i < names.length; i++) names[i] = peers.get(fingerprints[i]);
        new AlertDialog.Builder(this).setTitle("Choose recipient").setItems(names, (d, i) -> {
            // The chosen peer is passed to PeerHub before the caller's continuation runs.
            hub.choose(fingerprints[i], peers.get(fingerprints[i]));
            done.run();
        }).show();
    }

    void preferences() {
        section("Settings");
        // Each button opens one category screen by name; the names must match the cases in
        // category().
        for (String child : new String[] {"Account", "Appearance", "Privacy and Security", "Social", "Feed Preferences", "Messaging", "Connections", "Observations", "Notifications", "Storage and Data", "Invitations", "Advanced", "About"}) button(child, () -> category(child));
    }

    void category(String category) {
        // Every category shares the "Settings · " title prefix, which back navigation uses to
        // return to the settings list.
        section("Settings · " + category);
        switch (category) {
            case "Feed Preferences":
                social.visibility.settings();
                break;
            case "Account":
		button("Personal nicknames", nicknameFile::screen);
		button("Edit profile", () -> AccountScreen.open(this));
                // The membership result can arrive off the main thread, so it is posted to the UI
                // thread and shown only if the Account screen is still open.
                button("Check membership now", () -> identity.online.refresh(true, () -> runOnUiThread(() -> {
                    if (current.equals("Settings · Account")) say(identity.online.status);
                })));
                break;
		case "Appearance": {
                String[] themes = {"Dark", "Light", "System"};
                button("Theme · " + themeChoice(), () -> new AlertDialog.Builder(this)
                        .setTitle("Appearance").setSingleChoiceItems(themes, Arrays.asList(themes).indexOf(themeChoice()), (d, i) -> {
                            // recreate() applies the new theme, and onSaveInstanceState marks
                            // Appearance so onCreate reopens this screen.
                            settings.edit().putString("appearance", themes[i]).apply(); d.dismiss(); recreate();
                        }).show());
                text("Bottom navigation", 19);
                text("Hidden shortcuts are available in Profile.", 15);
                // Each navigation toggle redraws the category so the labels reflect the new state.
                for (String item : new String[] {"Messages", "Create", "Observations"}) toggle(item, "nav." + item, true, () -> category(category));
                break;
		}
	    case "Privacy and Security":
		button("App Lock", appLock::settings);
		toggle("Share profile name with connected peers", "profileEnabled", false, () -> category("Privacy and Security"));
                button("Edit profile", () -> AccountScreen.open(this));
		break;
	    case "Social":
		// The category is redrawn because the bookmark and link-preview toggles appear only while
		// the feed is enabled.
		toggle("Chronological feed", "feed", true, () -> category(category));
		toggle("Groups", "groups", true, () -> {});
		if (settings.getBoolean("feed", true)) {
		    toggle("Saved posts", "bookmarks", true, () -> {});
		    toggle("External link previews", "linkCards", true, () -> {});
		}
		break;
	    case "Messaging":
		toggle("Automatically send queued items", "sync", true, () -> {});
		option("Queued message lifetime", "ttlHours", new int[] { 1, 6, 12, 24 }, 24, " hours");
		break;
	    case "Connections":
		// Switching Wi-Fi off tears down that transport immediately; switching it on only allows
		// it to be used from Connections.
		toggle("Local Wi-Fi", "Wi-Fi", false, () -> { if (!settings.getBoolean("Wi-Fi", false)) hub.disable("Wi-Fi"); });
                toggle("Bluetooth Classic", "Bluetooth", false, () -> {
                    if (!settings.getBoolean("Bluetooth", false)) hub.disable("Bluetooth");
                    else if (!btPermission()) requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 31);
                });
                button("Open Connections", this::diagnostics);
		break;
	    case "Observations":
		toggle("Observations", "observations", true, () -> category(category));
		if (settings.getBoolean("observations", true)) {
		    toggle("Share selected observation copies", "sharing", false, () -> {});
		}
		break;
	    case "Notifications":
                button("Android notification settings", () -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
                break;
	    case "Storage and Data": {
		toggle("Require unmetered Wi-Fi", "unmetered", false, () -> {});
		option("Minimum battery", "minBattery", new int[] { 0, 10, 20, 40, 60 }, 0, "%");
		option("Encrypted mail storage limit", "mailMiB", new int[] { 1, 4, 16, 64 }, 16, " MiB");
		break;
	    }
            case "Invitations":
                button("Invite a Friend", invites::open);
                break;
            case "Advanced": {
                text("Choose how this device delivers and holds encrypted messages.", 15);
                toggle("Use trusted forwarding", "forwardSend", false, () -> category("Advanced"));
                toggle("Use encrypted operator mailbox", "mailbox", false, () -> {
                    // Turning the mailbox off cancels its pending work; the redraw adds or removes
                    // the mobile allowance option.
                    if (!settings.getBoolean("mailbox", false)) hub.mailbox.cancel();
                    category("Advanced");
                });
                if (settings.getBoolean("mailbox", false)) {
                    option("Daily mobile mailbox allowance", "mobileKiB", new int[] { 0, 64, 256, 1024 }, 0, " KiB");
                }
                toggle("Store encrypted items for trusted peers", "forwardHold", false, () -> {
                    // Opting out of holding items for others is passed to forwarding before the
                    // screen redraws.
                    if (!settings.getBoolean("forwardHold", false)) hub.forwarding.optOut();
                    category("Advanced");
                });
                if (hub.forwarding.enabled()) {
                    button("Trusted forwarding peers", () -> {
                        Map<String, String> contacts = mail.contacts();
                        String[] ids = contacts.keySet().toArray(new String[0]);
                        // Only peers known from direct connections can be trusted, so an empty
                        // contact list shows a hint instead of a dialog.
                        if (ids.length == 0) { say("Connect directly to each invited peer first"); return; }
                        String[] names = new String[ids.length];
                        boolean[] on = new boolean[ids.length];
                        for (int i = 0; i < ids.length; i++) {
                            // Each label pairs the contact name with the first 12 characters of
                            // its id to tell same-named contacts apart.
                            names[i] = contacts.get(ids[i]) + " · " + ids[i].substring(0, 12);
                            on[i] = settings.getBoolean("trust." + ids[i], false);
                        }
                        new AlertDialog.Builder(this).setTitle("Trusted forwarding peers")
                                .setMultiChoiceItems(names, on, (d, i, checked) -> {
                                    // Each change is stored as a "trust.<id>" preference right
                                    // away; removing trust also tells forwarding to drop that
                                    // peer.
                                    settings.edit().putBoolean("trust." + ids[i], checked).apply();
                                    if (!checked) hub.forwarding.untrust(ids[i]);
                                }).setPositiveButton("Done", null).show();
                    });
                    toggle("Only relay while charging", "chargingRelay", true, () -> {});
                    option("Encrypted forwarding storage", "relayMiB", new int[] { 1, 4, 16 }, 1, " MiB");
                    option("Daily forwarding traffic", "relayKiB", new int[] { 64, 256, 1024, 4096 }, 256, " KiB");
                }
                toggle("Keep connected peers active in background", "background", false, () -> {
                    // The service starts only when sessions exist; otherwise it starts later
                    // through connect() when a link opens.
                    if (!settings.getBoolean("background", false)) stopService(new Intent(this, PeerService.class));
                    else if (!hub.sessions.isEmpty()) startForegroundService(new Intent(this, PeerService.class));
                });
                break;
            }
            case "About":
                text("District Signal 0.8.0-test", 20);
                text("Invitation-only, with messages and observations stored on this device.", 16);
                attribution();
                break;
            default:
        }
        // Every category ends with a way back to the full settings list.
        button("All settings", this::preferences);
    }


    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the Appearance screen is restored after recreation; any other screen returns to
        // Home.
        state.putBoolean("appearance", current.equals("Settings · Appearance"));
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // A denied Bluetooth permission turns the setting off and redraws Connections so its
        // toggle shows the real state.
        if (request == 31 && !btPermission()) {
            settings.edit().putBoolean("Bluetooth", false).apply();
            category("Connections");
            say("Bluetooth permission was declined");
        }
    }

    void diagnostics() {
        section("Connections");
        // The live text view is created before refresh() so the first refresh fills it; section()
        // had cleared it.
        live = text("", 16);
        refresh();
        if (settings.getBoolean("mailbox", false)) button("Sync encrypted mailbox", () -> { hub.mailbox.sync(); refresh(); });
        button("Sync once", () -> say(hub.sync() ? "Requested a synchronization pass" : "Connect to a peer first"));
        button("Disconnect", () -> { hub.close("Disconnected by you"); refresh(); });
        if (settings.getBoolean("Wi-Fi", false)) {
            text("Local Wi-Fi", 21);
            EditText otherAddress = field("Other phone’s Wi-Fi IPv4 address", false);
            // The phone input type gives a keypad that fits digits and dots for an IPv4 address.
            otherAddress.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
            otherAddress.setText(settings.getString("wifiPeer", ""));
            button("Wait on Wi-Fi", () -> connect("Wi-Fi", true, ""));
            button("Connect by Wi-Fi", () -> {
                String address = otherAddress.getText().toString().trim();
                // The typed address is saved before connecting, so the field is prefilled on the
                // next visit.
                settings.edit().putString("wifiPeer", address).apply();
                connect("Wi-Fi", false, address);
            });
        }
        // Bluetooth controls appear only when both the setting and the runtime permission are
        // present.
        if (settings.getBoolean("Bluetooth", false) && btPermission()) {
            text("Bluetooth Classic", 21);
            button("Wait on Bluetooth", () -> connect("Bluetooth", true, ""));
            button("Choose paired phone", () -> {
                try {
                    BluetoothAdapter adapter = hub.bluetooth.adapter();
                    if (adapter == null || !adapter.isEnabled()) { say("Enable Bluetooth in Android settings"); return; }
                    // Bonded devices are copied into a list so a dialog index picks the same
                    // device whose address is shown.
                    List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
                    if (devices.isEmpty()) { say("Pair the two phones in Android Bluetooth settings first"); return; }
                    String[] names = new String[devices.size()];
                    for (int i = 0; i < names.length; i++) names[i] = devices.get(i).getName() + " · " + devices.get(i).getAddress();
                    new AlertDialog.Builder(this).setTitle("Paired devices").setItems(names,
                            (d, i) -> connect("Bluetooth", false, devices.get(i).getAddress())).show();
                } catch (Exception e) { say(problem(e)); }
            });
        }
        // With no transport enabled, the screen offers a shortcut to the Connections settings
        // instead.
        if (!settings.getBoolean("Bluetooth", false) && !settings.getBoolean("Wi-Fi", false)) {
            button("Enable transports in Settings", () -> category("Connections"));
        }
        button("Check membership now", () -> { identity.online.refresh(true, null); refresh(); });
        button("Renew with a fresh invitation", this::enrollment);
    }

    void refresh() {
        try {
            // Nothing is computed when the current screen has neither a status line nor a
            // diagnostics view.
            if (status == null && live == null) return;
            // Counts outgoing queued messages whose expiry is still in the future, so expired
            // items are excluded from "Messages queued".
            int queued = mail.count("dir='out' AND state='queued' AND expires>" + System.currentTimeMillis());
            if (status != null) {
                String value = null;
                // Status follows a fixed priority: any session with a peer id shows "Connected
                // directly", then queued mail, then open sessions, then network validation. For
                // example, one session without a peer id and zero queued items gives "Searching
                // nearby".
                for (Links link : hub.sessions) {
                    if (!link.peerId.isEmpty()) { value = "Connected directly"; break; }
                }
                if (value == null && queued > 0) value = "Messages queued";
                if (value == null && !hub.sessions.isEmpty()) value = "Searching nearby";
                if (value == null) {
                    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    // Online means only that the active network reports a validated capability; no
                    // active network yields null capabilities and "Offline".
                    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                    value = capabilities != null
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            ? "Online" : "Offline";
                }
                status.setText(value);
                status.setContentDescription(value + ". Open Connections");
            }
            // The social screen is refreshed on every pass, including when only diagnostics are
            // shown.
            social.refresh();
            if (live == null) return;
            int delivered = mail.count("dir='out' AND state='delivered'");
	    boolean wifi = settings.getBoolean("Wi-Fi", false);
	    boolean bluetooth = settings.getBoolean("Bluetooth", false);
            // The Wi-Fi address is looked up only when Wi-Fi is enabled; a null result is shown as
            // "unavailable".
            LinkAddress address = !wifi ? null : hub.wifi.address(hub.wifi.wifi());
	    String bluetoothState = !bluetooth ? "off"
		  : !btPermission() ? "permission required"
		  : hub.bluetooth.adapter() == null ? "unsupported"
		  : hub.bluetooth.adapter().isEnabled() ? "ready" : "radio off";
	    String membership;
	    String expires;
	    try {
		// member() throws when membership cannot be used; a revoked membership is told apart from
		// every other failure, which is reported as expired.
		X509Certificate cert = identity.member();
		membership = Identity.label(cert);
		expires = java.text.DateFormat.getDateTimeInstance().format(cert.getNotAfter());
	    } catch (Exception e) {
		membership = e instanceof PublicMembership.Revoked ? "Revoked" : "Expired · renew membership";
		expires = "";
	    }

	    long[] wifiUsage = mail.usage("Wi-Fi");
            long[] bluetoothUsage = mail.usage("Bluetooth");


            // Builds the full diagnostics text from membership, transports, queue counts, traffic
            // counters and mailbox statistics kept in preferences and identity state.
            String text = "Membership · " + membership + "\n"
                    + "Wi-Fi · " + (!wifi ? "off"
                        : address == null ? "unavailable" : address.getAddress().getHostAddress()) + "\n"
		    + "Bluetooth · " + bluetoothState + "\n"
                    + "Credential expires · " + expires + "\n"
		    + "Membership check · "
		    + (identity.online.status.isEmpty() ? "Available" : identity.online.status) + "\n"
                    + "Link · " + hub.describe() + "\n"
		    + "Queued · " + queued + "     Confirmed · " + delivered + "\n"
		    + "Sync · " + (settings.getBoolean("sync", true) ? "automatic" : "manual")
		    + " · Last exchange " + (hub.lastSync.isEmpty() ? "none" : hub.lastSync) + "\n"
		    + "Peer TLS bytes sent / received\n"
		    + "Wi-Fi · " + wifiUsage[0] + " / " + wifiUsage[1]
		    + "     Bluetooth · " + bluetoothUsage[0] + " / " + bluetoothUsage[1]
                    + (hub.forwarding.enabled() ? "\nEncrypted items held for others · "
                        + hub.forwarding.held() : "")
                    + "\nOperator mailbox · " + (settings.getBoolean("mailbox", false) ? hub.mailbox.status : "off")
                    + " · " + settings.getLong("mailCalls", 0L) + " requests\n"
                    + "Mailbox body bytes sent / received · " + settings.getLong("mailTx", 0L)
                    + " / " + settings.getLong("mailRx", 0L) + "\n"
		    + "Membership HTTP requests · " + identity.state.getLong("httpCalls", 0L)
		    + " · Body bytes sent / received · " + identity.state.getLong("httpTx", 0L)
		    + " / " + identity.state.getLong("httpRx", 0L);
            // The text is replaced only when it changed, which avoids redundant view updates on
            // every 2.5 s tick.
            if (!text.contentEquals(live.getText())) live.setText(text);
        } catch (Exception e) { if (live != null) live.setText(problem(e)); }
    }

    @Override public void onBackPressed() {
        // Back goes from a sub-screen to its parent: settings categories to the settings list, and
        // conversations or member profiles to friends. Profile-level screens return to Profile,
        // and other enrolled screens go to Home. The system handles back only from Home or when
        // not enrolled.
        if (current.startsWith("Settings ·")) preferences();
	else if (current.equals("Member profile"))
	    social.friends(false);
        else if (current.equals("My linked devices")) category("Feed Preferences");
	else if (current.equals("Conversation"))
	    social.friends(true);
        else if (current.equals("Advanced Enrollment")) enrollment();
        else if (Arrays.asList("Settings", "Friends", "Groups", "Saved Posts",
                "Connections", "Invite a Friend").contains(current) && enrolled()) profile();
        else if (enrolled() && !current.equals("Home")) home();
        else super.onBackPressed();
    }
}
