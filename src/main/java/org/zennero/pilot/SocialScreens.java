/*
 * Builds the social screens: the home and saved feeds, one-to-one conversations, post discussions,
 * friend lists, groups and the post composer, all drawn into the owner's content area. Timeline
 * and photo work runs on one background thread and hands results back to the UI thread, where a
 * generation counter drops anything belonging to a screen the user has since left. The store
 * revision and the current minute decide whether a refresh actually redraws. The composer fields
 * are shared with photo(), and leave() resets all of this state when the screen changes.
 */
package org.zennero.pilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONObject;

final class SocialScreens {
    final Main p;
    final Social store;
    final VisibilityScreens visibility;
    /**
     * One thread serves both timeline loads and photo preparation, so these tasks run one at a
     * time in submission order; close() shuts it down.
     */
    final ExecutorService reader = Executors.newSingleThreadExecutor();
    LinearLayout timeline;
    /**
     * generation rises whenever the visible screen changes, and callbacks compare it against the
     * value they captured; page counts back from the newest entries, starting at 0.
     */
    int generation, page;
    /**
     * shown is the store revision last drawn and minute is the minute it was drawn in; -1 means
     * nothing has been drawn yet.
     */
    long shown = -1, minute = -1;
    boolean loading;
    /**
     * discussionPeer and discussionRule record the author and visibility rule of the open
     * discussion, so refresh() can leave it if that rule changes.
     */
    String discussionPeer = "", discussionRule = "", mode = "", peer = "", audienceName = "";
    Button photoControl, publishControl; ImageView preview; byte[] selectedPhoto;
    List<String> audience = new ArrayList<>();

    SocialScreens(Main owner) { p = owner; store = new Social(p.mail); visibility = new VisibilityScreens(p, this); }

    /**
     * leave() runs first so pending UI callbacks see a new generation, then shutdownNow stops
     * queued background work.
     */
    void close() { leave(); reader.shutdownNow(); }
    void leave() {
        p.mail.rules.expanded.clear();
        discussionPeer = "";
        // Raising generation invalidates any load still in flight, and shown = -1 forces the next
        // mount to reload instead of trusting the old revision.
        generation++; timeline = null; mode = ""; shown = -1; loading = false; page = 0;
        selectedPhoto = null; photoControl = publishControl = null; preview = null;
    }
    interface Operation { void run() throws Exception; }
    /**
     * Any exception from the operation is turned into a user message instead of propagating, so
     * one failing card or button leaves the rest of the screen working.
     */
    void attempt(Operation operation) { try { operation.run(); } catch (Exception e) { p.say(p.problem(e)); } }

    void feed(boolean saved) {
        p.section(saved ? "Saved Posts" : "Home");
        // With the feed setting off, no timeline is mounted and the screen offers only navigation
        // to messages and friends.
        if (!p.settings.getBoolean("feed", true)) { p.button("Messages", () -> friends(true)); p.button("Friends", () -> friends(false)); }
        else mount(saved ? "saved" : "feed", "");
    }
    /**
     * Mode and peer are stored before refresh() so the background load reads the correct timeline.
     */
    void mount(String mode, String peer) { this.mode = mode; this.peer = peer; timeline = p.column(); p.add(p.content, timeline, 8); refresh(); }
    void refresh() {
        // A blocked chat peer sends the user to that member's page instead of loading the
        // conversation; this check runs even when no timeline exists.
        if (mode.equals("chat") && p.mail.rules.blocked(peer)) { visibility.member(peer, p.mail.contacts().getOrDefault(peer, "Member")); return; }
        // If the author's visibility rule changed while their post's discussion was open, the
        // screen returns home rather than showing content under the old rule.
        if (!discussionPeer.isEmpty() && !discussionRule.equals(p.mail.rules.mode(discussionPeer))) { p.home(); return; }
        if (timeline == null || loading || !p.started) return;
        long revision = store.revision();
        long minuteNow = System.currentTimeMillis() / 60000;
        // The reload is skipped only when both the revision and the minute are unchanged; the
        // minute matters because card dates are relative. For example, revision 12 drawn at minute
        // 28000000 is not reloaded again until the store moves past 12 or the clock reaches minute
        // 28000001.
        if (shown == revision && minute == minuteNow) return;
        // The generation, page, mode and peer are copied now, so the background task uses the
        // values from when it started even if the fields change meanwhile; loading blocks
        // overlapping loads.
        int id = generation, fetchedPage = page; String fetchedMode = mode, fetchedPeer = peer; loading = true;
        reader.execute(() -> {
            try {
                List<Social.Entry> loaded = store.entries(fetchedMode, fetchedPeer, fetchedPage);
                Map<String, Bitmap> images = new HashMap<>();
                // Only uncollapsed photo entries with a body are decoded; the body is a JSON
                // object whose jpeg field holds Base64 data, matching what compose() publishes.
                for (Social.Entry entry : loaded) if (entry.kind.equals("photo") && entry.body != null && !entry.collapsed) {
                    JSONObject pair = new JSONObject(entry.body);
                    byte[] photo = Base64.decode(pair.getString("jpeg"), Base64.DEFAULT);
                    // inSampleSize 2 decodes at half width and half height, a quarter of the
                    // pixels, which keeps memory use down for feed thumbnails.
                    BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 2;
                    images.put(entry.id, BitmapFactory.decodeByteArray(photo, 0, photo.length, decode));
                }
                p.runOnUiThread(() -> {
                    // Results belonging to an earlier screen are dropped.
                    if (id != generation) return;
                    // loading is cleared before the started check, so a load that finishes while
                    // the activity is stopped does not block later refreshes.
                    loading = false; if (!p.started) return;
                    // If the store changed during the load, the result is thrown away and a new
                    // load begins; loading is already false, so that refresh is not blocked.
                    if (revision != store.revision()) { refresh(); return; }
                    shown = revision; minute = minuteNow; timeline.removeAllViews();
                    if (loaded.isEmpty()) {
                        String empty = fetchedMode.equals("chat") ? "Start this conversation." : fetchedMode.equals("saved") ? "Posts you bookmark appear here." : "Posts shared with friends appear here.";
                        p.add(timeline, p.label(empty, 16, p.muted), 12);
                        if (fetchedMode.equals("feed")) p.add(timeline, p.control("Create a post", () -> compose(""), true), 16);
                    }
                    // At most eight cards are drawn; each runs inside attempt, so one malformed
                    // entry shows an error and the others still appear.
                    int count = Math.min(8, loaded.size());
                    for (int index = 0; index < count; index++) { Social.Entry entry = loaded.get(index); attempt(() -> card(entry, images.get(entry.id))); }
                    if (page > 0) p.add(timeline, p.control("Newer", () -> paginate(-1), false), 8);
                    // When more than eight entries came back, an Older control is added; only the
                    // first eight are drawn.
                    if (loaded.size() > 8) p.add(timeline, p.control("Older", () -> paginate(1), false), 8);
                });
            } catch (Exception e) { p.runOnUiThread(() -> { if (id == generation) { loading = false; shown = revision; minute = minuteNow; p.say(p.problem(e)); } }); }
        });
    }
    /**
     * Used after a visibility change: the higher generation discards any load in flight, and shown
     * = -1 forces a real reload.
     */
    void redraw() { generation++; loading = false; shown = -1; if (timeline != null) timeline.removeAllViews(); refresh(); }
    /**
     * Posts expanded on one page are collapsed again when moving to another page.
     */
    void paginate(int delta) { p.mail.rules.expanded.clear(); page += delta; redraw(); }

    void card(Social.Entry entry, Bitmap image) throws Exception {
        boolean chat = mode.equals("chat"); LinearLayout card = p.column(); p.pad(card, 16, 14);
        // In a chat, your own messages use the raised colour and others use the card colour;
        // everywhere else every card uses the card colour.
        card.setBackground(p.shape(chat && entry.mine() ? p.raised : p.card, p.radius));
        LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Chat bubbles are offset: your own messages are indented 32dp from the left and the other
        // person's from the right.
        style.topMargin = p.dp(10); if (chat) { if (entry.mine()) style.leftMargin = p.dp(32); else style.rightMargin = p.dp(32); }
        // The label reads You for your own chat messages, You · name for your own feed posts, and
        // just the author name otherwise.
        timeline.addView(card, style); TextView who = p.label(entry.mine() ? chat ? "You" : "You  ·  " + entry.name : entry.name, 15, p.ink); p.strong(who);
        if (!chat && !entry.mine()) {
            LinearLayout heading = p.row(); card.addView(heading); Avatars.add(p, heading, entry.peer, entry.name); heading.addView(who, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            who.setMinHeight(p.dp(44)); who.setFocusable(true); who.setOnClickListener(v -> visibility.member(entry.peer, entry.name));
            action(heading, "More", "Post options for " + entry.name, () -> visibility.choose(entry.peer, entry.name, this::redraw));
            // A collapsed post shows only its date and a Show post control; returning here skips
            // the body, link and action rows.
            if (entry.collapsed) {
                p.add(card, p.label(FriendInvites.date(entry.created), 13, p.muted), 4);
                // Adds the entry key to the shared expanded set and redraws so the entry list is
                // loaded again.
                p.add(card, p.control("Show post", () -> { p.mail.rules.expanded.add(entry.key()); redraw(); }, false), 6); return;
            }
            // Only posts whose rule is not normal offer Collapse post, which removes the key from
            // the expanded set.
            if (!"normal".equals(entry.rule)) p.add(card, p.control("Collapse post", () -> { p.mail.rules.expanded.remove(entry.key()); redraw(); }, false), 4);
        } else card.addView(who);
        if (entry.state.equals("offered")) {
            // An offered photo that has not arrived reports expiry once its expires time is at or
            // before now.
            String state = entry.expires <= System.currentTimeMillis() ? "Photo transfer expired." : "Photo will load when the sender is connected.";
            p.add(card, p.label(state, 15, p.muted), 6); return;
        }
        if (entry.kind.startsWith("observation")) p.add(card, p.label("Shared observation", 13, p.accent), 8);
        if (image != null) {
            ImageView view = new ImageView(p); view.setAdjustViewBounds(true); view.setMaxHeight(p.getResources().getDisplayMetrics().heightPixels); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setContentDescription("Shared photograph"); view.setImageBitmap(image); p.add(card, view, 10);
        }
        String copy = entry.copy(); if (!copy.isEmpty()) p.add(card, p.label(copy, 17, p.ink), 8);
        // Link cards appear only outside chats, and only for the first URL found in the post text.
        if (!chat && p.settings.getBoolean("linkCards", true)) {
            Matcher match = Patterns.WEB_URL.matcher(copy);
            if (match.find()) {
                Uri link = Uri.parse(match.group());
                boolean web = "https".equalsIgnoreCase(link.getScheme()) || "http".equalsIgnoreCase(link.getScheme());
                // Only http or https links with a host and no user-info part get an Open button,
                // labelled with the host; starting the viewer runs inside attempt.
                if (web && link.getHost() != null && link.getUserInfo() == null) p.add(card, p.control("Open " + link.getHost(), () -> attempt(() -> p.startActivity(new Intent(Intent.ACTION_VIEW, link))), false), 8);
            }
        }
        // MINUTE_IN_MILLIS sets minute resolution, which is why refresh() also redraws when the
        // minute changes.
        String when = DateUtils.getRelativeTimeSpanString(entry.created, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        // Your own posts show their delivery state after the time; tapping the date shows the full
        // date, the state and the path when one is set.
        TextView date = p.label(when + (entry.mine() ? "  ·  " + entry.state : ""), 13, p.muted); date.setMinHeight(p.dp(44)); date.setFocusable(true); date.setOnClickListener(v -> p.alert(FriendInvites.date(entry.created) + "\n" + entry.state + (entry.path.isEmpty() ? "" : " · " + entry.path))); p.add(card, date, 3);
        // Chat messages and posts from blocked peers get no React, Comment, Share or Save buttons.
        if (chat || p.mail.rules.blocked(entry.peer)) return;
        LinearLayout actions = p.row(); card.addView(actions);
        // Reacting toggles: the current own-reaction flag is read from the discussion and the
        // opposite value is sent.
        action(actions, "React", "React to post", () -> attempt(() -> { boolean on = store.discussion(entry).mine; store.respond(entry, "reaction", !on); p.say(on ? "Reaction removed" : "Reaction added"); }));
        action(actions, "Comment", "Open discussion", () -> discussion(entry));
        action(actions, "Share", "Share post", () -> share(entry));
        // refresh() only redraws when the store revision or the minute has changed since the last
        // draw.
        if (p.settings.getBoolean("bookmarks", true)) action(actions, "Save", entry.saved ? "Remove bookmark" : "Bookmark post", () -> { store.bookmark(entry); refresh(); });
    }
    void action(LinearLayout row, String name, String accessible, Runnable work) {
        // The glyph is drawn in the accent colour only for an already bookmarked post, detected by
        // its description text; each button is a 48dp touch target.
        ImageButton button = new ImageButton(p); button.setContentDescription(accessible); button.setImageDrawable(new Glyph(name, accessible.equals("Remove bookmark") ? p.accent : p.muted)); button.setScaleType(ImageView.ScaleType.FIT_CENTER); p.pad(button, 10, 12); button.setBackground(p.ripple(p.card, 8)); button.setOnClickListener(v -> work.run()); row.addView(button, new LinearLayout.LayoutParams(p.dp(48), p.dp(48)));
    }

    void share(Social.Entry entry) {
        // The target comes from the lastPeer and lastLabel settings read inside the choosePeer
        // callback, and the copy queued keeps the original kind and body.
        p.choosePeer(() -> { String target = p.settings.getString("lastPeer", ""), targetName = p.settings.getString("lastLabel", ""); new AlertDialog.Builder(p).setTitle("Share post with " + targetName + "?").setNegativeButton("Cancel", null).setPositiveButton("Share", (d, w) -> attempt(() -> { p.mail.queue(target, entry.kind, entry.body); p.say("Copy queued for " + targetName); })).show(); });
    }

    void discussion(Social.Entry entry) {
        if (p.mail.rules.blocked(entry.peer)) { p.home(); return; }
        p.section("Post");
        // The author and their current rule are recorded so refresh() can spot a rule change and
        // leave this screen.
        discussionPeer = entry.peer; discussionRule = p.mail.rules.mode(entry.peer);
        // The reaction count is 0 to 2, built from the mine and theirs flags; for example mine
        // true and theirs false gives 1 reaction. Sending a comment rebuilds the whole screen to
        // show it.
        attempt(() -> { p.text(entry.copy(), 18); Social.Discussion active = store.discussion(entry); int count = (active.mine ? 1 : 0) + (active.theirs ? 1 : 0); p.text(count + (count == 1 ? " reaction" : " reactions"), 14); for (String comment : active.comments) p.text(comment, 16); EditText text = p.field("Write a comment", true); p.primary("Send comment", () -> attempt(() -> { store.respond(entry, "comment", text.getText().toString()); discussion(entry); })); p.button("Refresh discussion", () -> discussion(entry)); });
    }

    void friends(boolean messages) { friends(messages, false); }
    void friends(boolean messages, boolean following) {
        p.section(messages ? "Messages" : "Friends"); Map<String, String> contacts = p.mail.contacts();
        if (!messages) p.button(following ? "Show all friends" : "Show following", () -> friends(false, !following));
        if (contacts.isEmpty()) p.text("Connect with an invited friend to start a conversation.", 16);
        for (Map.Entry<String, String> contact : contacts.entrySet()) {
            String rule = p.mail.rules.mode(contact.getKey());
            // Because && binds tighter than ||, the message list hides only blocked contacts,
            // while the following list hides both unfollowed and blocked ones.
            if (messages && rule.equals("block") || following && (rule.equals("unfollow") || rule.equals("block"))) continue;
            p.button(contact.getValue(), () -> { if (messages) chat(contact.getKey(), contact.getValue()); else visibility.member(contact.getKey(), contact.getValue()); });
        }
        p.button("Connections", p::diagnostics); p.button("Invite a Friend", p.invites::open);
    }

    void chat(String who, String name) {
        if (p.mail.rules.blocked(who)) { visibility.member(who, name); return; }
        p.hub.choose(who, name); p.section("Conversation"); p.text(name, 21); EditText words = p.field("Write a message", true);
        p.primary("Send message", () -> attempt(() -> { p.mail.queue(who, "message", words.getText().toString()); words.setText(""); refresh(); }));
        if (p.settings.getBoolean("forwardSend", false)) p.button("Queue with trusted forwarding", () -> attempt(() -> { p.hub.forwarding.queue(who, words.getText().toString(), false); words.setText(""); refresh(); }));
        if (p.settings.getBoolean("mailbox", false)) p.button("Queue encrypted mailbox copy", () -> attempt(() -> { p.hub.forwarding.queue(who, words.getText().toString(), true); words.setText(""); refresh(); }));
        // The timeline is mounted after the composer, so messages appear beneath the send
        // controls.
        mount("chat", who);
    }

    void groups() {
        p.section("Groups");
        // A new group gets a random UUID as its id and an empty name until it is saved.
        attempt(() -> { for (Map.Entry<String, String> group : store.circles().entrySet()) p.button(group.getValue(), () -> group(group.getKey(), group.getValue())); p.button("New group", () -> group(UUID.randomUUID().toString(), "")); });
    }

    void group(String id, String name) {
        // selected is a copy of the stored members, so checkbox changes touch nothing until Save
        // group.
        p.section("Groups"); EditText title = p.field("Group name", false); title.setText(name); Map<String, String> contacts = p.mail.recipients(); List<String> selected = new ArrayList<>(store.members(id));
        if (contacts.isEmpty()) { p.text("Connect to a friend before creating a group.", 16); p.button("Connections", p::diagnostics); return; }
        p.text("Choose who receives a copy of each group post.", 15);
        // Removing before adding keeps each key in the list at most once, whatever order the check
        // events arrive in.
        for (Map.Entry<String, String> contact : contacts.entrySet()) { CheckBox member = new CheckBox(p); member.setTextColor(p.ink); member.setText(contact.getValue()); member.setMinHeight(p.dp(48)); member.setChecked(selected.contains(contact.getKey())); p.content.addView(member); member.setOnCheckedChangeListener((v, checked) -> { selected.remove(contact.getKey()); if (checked) selected.add(contact.getKey()); }); }
        p.primary("Save group", () -> attempt(() -> { store.group(id, title.getText().toString(), selected); groups(); }));
    }

    void compose(String prefill) {
        p.section("Create");
        if (!p.settings.getBoolean("feed", true)) { p.button("Write a message", () -> friends(true)); return; }
        // The audience resets each time the composer opens; the button starts with an empty action
        // and has its listener set afterwards so the handler can refer to the button itself.
        audience = new ArrayList<>(); audienceName = ""; Button choose = p.button("Choose audience", () -> {}); choose.setOnClickListener(v -> audience(choose));
        EditText text = p.field("Write a post", true); text.setText(prefill); photoControl = p.button("Add photograph", () -> p.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 84));
        preview = new ImageView(p); preview.setAdjustViewBounds(true); preview.setMaxHeight(p.dp(260)); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); preview.setContentDescription("Selected photograph"); preview.setVisibility(View.GONE); p.add(p.content, preview, 8);
        // With a photo attached, the body becomes JSON holding the caption and Base64 jpeg and the
        // kind becomes photo; otherwise the plain text is published as a post.
        publishControl = p.primary("Share post", () -> attempt(() -> { String body = text.getText().toString(), kind = "post"; if (selectedPhoto != null) { body = new JSONObject().put("caption", body).put("jpeg", Base64.encodeToString(selectedPhoto, Base64.NO_WRAP)).toString(); kind = "photo"; } store.publish(audience, kind, body); p.home(); p.say("Queued for " + audienceName); }));
    }

    void audience(Button summary) { attempt(() -> {
        // Groups are offered only when the groups setting is on; otherwise the circle map is
        // empty.
        List<String> keys = new ArrayList<>(), names = new ArrayList<>(); Map<String, String> contacts = p.mail.recipients(), circles = p.settings.getBoolean("groups", true) ? store.circles() : Collections.emptyMap();
        for (Map.Entry<String, String> item : contacts.entrySet()) { keys.add(item.getKey()); names.add(item.getValue()); }
        for (Map.Entry<String, String> circle : circles.entrySet()) { keys.add(circle.getKey()); names.add("Group · " + circle.getValue()); }
        if (keys.isEmpty()) { p.say("Connect to a friend first in Connections."); return; }
        // Contacts come first in the list, so an index below the contact count picks one person
        // and any higher index picks a group. For example, with three contacts and two groups,
        // index 4 selects the second group's members. Blocked members are removed from a mutable
        // copy.
        new AlertDialog.Builder(p).setTitle("Who can see this post?").setItems(names.toArray(new String[0]), (dialog, index) -> { audience = index < contacts.size() ? Collections.singletonList(keys.get(index)) : store.members(keys.get(index)); audience = new ArrayList<>(audience); audience.removeIf(p.mail.rules::blocked); audienceName = names.get(index); summary.setText("To " + audienceName); }).show();
    }); }

    void photo(Uri uri) {
        // Photo results are ignored unless the Create screen is showing and its controls exist.
        if (!p.current.equals("Create") || photoControl == null) return;
        // Both buttons stay disabled while the image is prepared, so a post cannot be published
        // without its photo.
        int id = generation; photoControl.setEnabled(false); publishControl.setEnabled(false); p.say("Preparing photograph…");
        reader.execute(() -> {
            try {
                // Encoding runs on the shared reader thread; the generation check drops the result
                // if the user left the composer meanwhile.
                byte[] encoded = Social.photo(p, uri); p.runOnUiThread(() -> { if (id != generation) return;
                    // The preview is decoded at half size like feed images, while the full encoded
                    // bytes are kept for publishing.
                    selectedPhoto = encoded; BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2; preview.setImageBitmap(BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options)); preview.setVisibility(View.VISIBLE); publishControl.setEnabled(true); photoControl.setEnabled(true); photoControl.setText("Change photograph"); p.say("Photograph ready to share."); });
            } catch (Exception e) { p.runOnUiThread(() -> { if (id == generation) { publishControl.setEnabled(true); photoControl.setEnabled(true); p.say(p.problem(e)); } }); }
        });
    }
}
