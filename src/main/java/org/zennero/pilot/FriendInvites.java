/*
 * Runs the friend-invitation page: it lists invitations from the account service, creates new
 * codes whose plain text stays sealed on this device, and shares them as a link, copied text or QR
 * code. Every server call goes through work, which runs it on a background thread and passes the
 * reply to a callback on the UI thread. The callback runs only if the page is still showing and
 * has not been reopened. busy and generation are the shared state behind this: one call at a time,
 * and stale replies are dropped. render builds the whole page from a list reply and wires its
 * buttons back into work, create and present.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FriendInvites {
  static final String PAGE = "Invite a Friend";
  static final String HOST = "app.example";
  interface Request { JSONObject run() throws Exception; }
  interface Complete { void run(JSONObject reply) throws Exception; }

  final Main page;
  /**
   * Seals each code before it is written to saved and opens it again in code; both calls take the
   * invitation hash as their first argument.
   */
  final Locker locker = new Locker("zennero.invitation.codes", false);

  /**
   * Holds two kinds of entries: hash to base64 sealed code, and "pending." plus label to the hash
   * of a code whose create call has not yet succeeded.
   */
  final SharedPreferences saved;
  private EditText name;
  /**
   * busy blocks a second work call until the first one returns or fails; open increments
   * generation so replies to earlier calls are ignored.
   */
  private boolean busy;
  private int generation;

  FriendInvites(Main page) {
    this.page = page;
    saved = page.getSharedPreferences("friend-invitations", Context.MODE_PRIVATE);
  }

  /** Extracts an invitation code from an https join link or a zennero://invite/ link. */
  static String fromLink(Uri data) {
    // Opaque URIs such as mailto: are rejected here before any path or fragment getter is used.
    if (data == null || !data.isHierarchical()) return null;
    String code = null;
    if ("https".equals(data.getScheme())
        && (HOST.equals(data.getEncodedAuthority())
        || "web.example".equals(data.getEncodedAuthority()))
        && Arrays.asList("/welcome", "/join", "/open").contains(data.getPath())) {
      // On https links the code sits in the fragment, which a browser does not send to the web
      // server.
      code = data.getFragment();
    }
    if ("zennero".equals(data.getScheme()) && "invite".equals(data.getEncodedAuthority())
        && data.getPathSegments().size() == 1) code = data.getLastPathSegment();
    // Accepts K- followed by 24 hex digits, or by six dash-separated groups of four, in any case;
    // "k-ab12-…" comes back as "K-AB12-…". Anything else gives null, as does a zennero link with
    // more than one path segment.
    return code == null || !code.matches("(?i)K-(?:[0-9a-f]{24}|(?:[0-9a-f]{4}-){5}[0-9a-f]{4})")
        ? null : code.toUpperCase(Locale.ROOT);
  }

  static String hex(byte[] data) {
    StringBuilder result = new StringBuilder(2 * data.length);
    // Masking turns a byte such as -1 into 255, so every byte gives exactly two uppercase digits
    // and 12 bytes give 24 characters.
    for (byte b : data) result.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
    return result.toString();
  }

  /**
   * Reverses what create stores: it decodes the base64 entry for the hash, opens it with the
   * locker and reads the bytes as text. The result is the bare 24-digit code, with no prefix or
   * dashes.
   */
  String code(String hash) throws Exception {
    return new String(locker.open(hash, Identity.decode(
        saved.getString(hash, ""))), StandardCharsets.UTF_8);
  }

  static String link(String code) {
    // Adds a dash after every fourth character except the last group, so 24 digits become six
    // groups such as "0123-4567-…". This matches the grouped form that fromLink accepts.
    return "https://" + HOST + "/join#K-" + code.replaceAll("(.{4})(?!$)", "$1-");
  }

  JSONObject call(String op, JSONObject data) throws Exception {
    return page.identity.accountCall(op, data);
  }

  void open() {
    // Clearing busy here means a call still in flight cannot lock the reopened page, and the
    // changed generation makes its late reply return early.
    generation++;
    busy = false;
    // An empty request asks for the newest page; "Older invitations" calls list with a before/last
    // cursor instead.
    list(new JSONObject());
  }

  void list(JSONObject data) {
    page.section(PAGE);
    page.text("Your invitations", 20);
    work("Checking invitations…", () -> call("list", data), this::render);
  }

  void work(String status, Request request, Complete complete) {
    // A request made while another is running is ignored silently, for example a double tap on
    // Create.
    if (busy) return;
    busy = true;
    // Results from an older generation (the page was reopened meanwhile) are dropped.
    int current = generation;
    page.say(status);
    new Thread(() -> {
      try {
        JSONObject reply = request.run();
        page.runOnUiThread(() -> {
          // A changed generation means open already reset busy, so this stale reply must leave it
          // alone.
          if (current != generation) return;
          busy = false;
          // busy is cleared before this check, so leaving the page does not leave later work
          // locked.
          if (!PAGE.equals(page.current) || page.isDestroyed()) return;
          // Failures inside the completion, such as a missing JSON field in render, become status
          // text instead of an uncaught exception on the UI thread.
          try { complete.run(reply); } catch (Exception error) { page.say(page.problem(error)); }
        });
      } catch (Exception error) {
        page.runOnUiThread(() -> {
          if (current != generation) return;
          busy = false;
          if (!PAGE.equals(page.current) || page.isDestroyed()) return;
          page.say(page.problem(error));
          page.button("Refresh invitations", this::open);
        });
      }
    }, "Zennero-invitations").start();
  }

  void render(JSONObject reply) throws Exception {
    page.section(PAGE);
    // Clamped at zero: with 5 slots and 7 used, the page shows 0 of 5 rather than -2.
    int available = Math.max(0, reply.getInt("slots") - reply.getInt("used"));
    page.text(available + " of " + reply.getInt("slots") + " invitations available", 22);
    // The first blocking reason wins; the creation controls appear only when registrations are
    // open, the member is allowed, there is room and a slot is free.
    if (reply.getInt("registrations_open") == 0)
      page.text("New registrations are paused.", 16);
    else if (reply.getInt("allowed") == 0)
      page.text("Your membership currently cannot issue invitations.", 16);
    else if (reply.getInt("room") == 0)
      page.text("The community has reached its membership limit.", 16);
    else if (available > 0) {
      page.text("Expires in " + reply.getInt("days") + " days."
          + (reply.getInt("require_approval") != 0 ? " Administrator approval required." : ""), 16);
      name = page.field("Private invitation label", false);
      page.button("Create invitation", () -> create(name.getText().toString().trim()));
    }
    // A null name means the name is hidden. Both "@profile" and an empty value prefill the dialog
    // with the locally saved profile name.
    String current = reply.isNull("invitation_name")
        ? "" : reply.optString("invitation_name", "");
    // Sends an empty name with follow set to true; visibility sends only the typed name.
    page.button("Use my profile name on invitations", () -> work("Saving…",
        () -> call("visibility", new JSONObject().put("name", "").put("follow", true)),
        ignored -> open()));
    page.button("Invitation privacy", () -> {
      EditText field = new EditText(page);
      field.setSingleLine(true);
      field.setHint("Your display name");
      field.setText(current.equals("@profile") || current.isEmpty()
          ? page.settings.getString("profileName", "") : current);
      new AlertDialog.Builder(page)
          .setTitle("Name on invitation pages")
          .setMessage(current.isEmpty()
              ? "Your name is hidden. You can show a name to anyone with a valid link."
              : "Your invitations currently show " + current + ".")
          .setView(field)
          .setNegativeButton("Cancel", null)
          .setNeutralButton("Hide name", (dialog, which) -> visibility(""))
          .setPositiveButton("Show name",
              (dialog, which) -> visibility(field.getText().toString().trim()))
          .show();
    });
    page.button("Refresh invitations", this::open);
    page.text("Invitation history", 20);
    JSONArray items = reply.getJSONArray("items");
    if (items.length() == 0) page.text("No invitations yet.", 16);
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String hash = item.getString("id");
      String state = item.getString("status");
      String peer = item.optString("recipient", "");
      // A known contact name wins. Otherwise a local nickname is used, then the server's
      // recipient_name. Without a username, the invitation label is shown.
      String who = page.mail.contacts().get(peer);
      if (who == null) {
        String nick = Names.value(page.mail.getReadableDatabase(),
            "SELECT name FROM nicknames WHERE peer=?", peer);
        if (nick.isEmpty() && !item.isNull("recipient_name"))
          nick = item.optString("recipient_name");
        // A nickname with username "u1" shows as "nickname · @u1"; with no nickname it shows just
        // "@u1".
        who = item.isNull("recipient_username") ? item.getString("label")
            : (nick.isEmpty() ? "" : nick + " · ") + "@" + item.getString("recipient_username");
      }
      page.text(who + " · " + state, 17);
      page.text("redeemed".equals(state)
          ? "Joined " + date(item.getLong("redeemed"))
          : "Expires " + date(item.getLong("expires")), 14);
      // Sharing needs the sealed code on this device, so invitations whose code is not in saved
      // get no share button.
      if (state.equals("ready") && saved.contains(hash)) page.button("Share or show QR",
          () -> present(hash));
      if (state.equals("ready") || state.equals("pending")) page.button("Revoke invitation",
          () -> new AlertDialog.Builder(page)
              .setMessage("Revoke the unused invitation for "
                  + item.optString("label") + "?")
              .setNegativeButton("Cancel", null)
              .setPositiveButton("Revoke", (dialog, which) -> work("Revoking…",
                  () -> call("revoke", new JSONObject().put("id", hash)),
                  ignored -> open())).show());
    }
    if (reply.getBoolean("more")) {
      // The created time and id of the last item shown form the cursor for the next page.
      JSONObject item = items.getJSONObject(items.length() - 1);
      JSONObject data = new JSONObject()
          .put("before", item.getLong("created")).put("last", item.getString("id"));
      page.button("Older invitations", () -> list(data));
    }
  }

  void visibility(String name) {
    work("Saving privacy setting…",
        () -> call("visibility", new JSONObject().put("name", name)),
        ignored -> open());
  }

  static String date(long milliseconds) {
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(new Date(milliseconds));
  }

  void create(String label) {
    // The first character must be a letter or digit, followed by up to 31 letters, digits or
    // spaces, for 1–32 in total; the caller has already trimmed the input.
    if (!label.matches("[A-Za-z0-9][A-Za-z0-9 ]{0,31}")) {
      page.say("Enter a name of 1–32 letters, digits or spaces.");
      return;
    }
    work("Creating invitation…", () -> {
      // The code stays sealed on this device; only its SHA-256 hash is sent to the server.
      // A pending hash is reused so a retried request does not create a second code.
      String hash = saved.getString("pending." + label, "");
      if (hash.isEmpty()) {
        // 12 random bytes become a 24-digit hex code.
        byte[] raw = new byte[12];
        new SecureRandom().nextBytes(raw);
        String code = hex(raw);
        hash = hex(MessageDigest.getInstance("SHA-256")
            .digest(code.getBytes(StandardCharsets.US_ASCII))).toLowerCase(Locale.ROOT);
        // commit writes synchronously, so the sealed code and its pending marker are on disk
        // before the server learns the hash. If the write fails, nothing is sent.
        if (!saved.edit()
            .putString(hash, Identity.b64(locker.seal(hash, code.getBytes(StandardCharsets.US_ASCII))))
            .putString("pending." + label, hash).commit())
          throw new IOException("Cannot save the invitation on this device.");
      }
      JSONObject reply = call("create", new JSONObject()
          .put("hash", hash).put("label", label));
      // The marker is removed only after the server call succeeds. If that call throws, the next
      // create with the same label reuses this hash.
      saved.edit().remove("pending." + label).apply();
      return reply;
    }, reply -> {
      open();
      // Only an invitation that is ready at once is presented; a pending one just appears in the
      // refreshed list.
      if ("ready".equals(reply.getString("status")))
        present(reply.getString("id"));
    });
  }

  void present(String hash) {
    try {
      String url = link(code(hash));
      // Takes the text after '#', which is "K-" followed by the grouped code.
      String code = url.substring(url.indexOf('#') + 1);
      new AlertDialog.Builder(page)
          .setTitle("Share invitation")
          .setMessage(code)
          .setPositiveButton("Share link", (dialog, which) -> page.startActivity(Intent.createChooser(
              new Intent(Intent.ACTION_SEND).setType("text/plain")
                  .putExtra(Intent.EXTRA_TEXT, url), "Invite a friend")))
          .setNeutralButton("Show QR", (dialog, which) -> qr(url))
          .setNegativeButton("Copy code", (dialog, which) -> {
            ClipboardManager manager = (ClipboardManager)
                page.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("District Signal invitation", code);
            // On API 33 and later, the IS_SENSITIVE extra hides the copied code from the system
            // clipboard preview.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              PersistableBundle extras = new PersistableBundle();
              extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
              clip.getDescription().setExtras(extras);
            }
            manager.setPrimaryClip(clip);
            page.say("Invitation code copied.");
          })
          .show();
    } catch (Exception error) {
      page.say(page.problem(error));
    }
  }

  void qr(String url) {
    try (InputStream input = page.getAssets().open("qrcode.js");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] data = new byte[4096];
      // Reads the whole script asset into memory in 4 KB chunks, so it can be inlined into the
      // page.
      for (int read; (read = input.read(data)) != -1;) output.write(data, 0, read);
      WebView view = new WebView(page);
      // The page needs only its inline script, so network loads and file and content access are
      // turned off.
      view.getSettings().setBlockNetworkLoads(true);
      view.getSettings().setAllowFileAccess(false);
      view.getSettings().setAllowContentAccess(false);
      view.getSettings().setJavaScriptEnabled(true);
      // JSONObject.quote makes the URL a valid JavaScript string literal. The asset's qrcode
      // function is called with 0 and 'M', and its SVG output fills the div.
      view.loadDataWithBaseURL(null, "<meta name='viewport' " +
          "content='width=device-width'><style>body{margin:0;" +
          "background:white}svg{display:block;width:100%;height:auto}" +
          "</style><div id='qr'></div><script>" + output.toString("UTF-8")
          + "\nvar q=qrcode(0,'M');q.addData(" + JSONObject.quote(url)
          + ");q.make();document.getElementById('qr').innerHTML=" +
          "q.createSvgTag({scalable:true,margin:16});</script>",
          "text/html", "UTF-8", null);
      AlertDialog dialog = new AlertDialog.Builder(page)
          .setTitle("Scan to join District Signal")
          .setView(view)
          .setPositiveButton("Close", null)
          .create();
      // Destroying the WebView when the dialog closes frees it, because nothing else holds a
      // reference to it.
      dialog.setOnDismissListener(stopped -> view.destroy());
      dialog.show();
    } catch (Exception error) {
      page.say(page.problem(error));
    }
  }
}
