/*
 * Robolectric tests of the social screens, each starting from a freshly enrolled phone. Helpers
 * first record made-up friends through the phone's PeerHub and Mail, then hand Mail items as if a
 * friend's session had delivered them, with a digest that matches. Tests then drive the screens by
 * tapping, typing and awaiting texts, and some assert directly on Mail or Social state. The last
 * test checks each reason Mail.accept gives for rejecting an item.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.Operator;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /** A member that a session authenticated, with the profile name its frame carried. */
    static String friend(Phone phone, String name) throws Exception {
        // A fresh P-256 key pair per call gives every friend a distinct certificate and so a
        // distinct fingerprint id.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        X509Certificate cert = Operator.member(Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded()), name);
        PeerHub hub = phone.main.get().hub;
        // The session exists only so hub.authenticated has one to attach the member to; it is
        // closed before the id is returned.
        Links session = new Links(hub, true, "");
        hub.sessions.add(session);
        // The certificate fingerprint is the member id that receive and the tests later pass as
        // the peer.
        String id = PeerChannel.fingerprint(cert);
        hub.authenticated(session, id, Identity.label(cert));
        hub.mail.profile(id, name);
        session.close("Disconnected");
        return id;
    }

    /** An item the friend's session delivers over Wi-Fi; returns its id. */
    static String receive(Phone phone, String peer, String kind, String body) throws Exception {
        return receiveOver(phone.main.get().mail, peer, kind, body, "Wi-Fi");
    }

    /**
     * Builds an item that expires in one hour (3,600,000 ms) and carries Mail.digest over id,
     * kind, expiry and body, so only the sender, the path or a deliberately changed field can make
     * accept refuse it.
     */
    static String receiveOver(Mail mail, String peer, String kind, String body, String path) throws Exception {
        String id = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + 3_600_000L;
        mail.accept(peer, new JSONObject().put("id", id).put("kind", kind).put("body", body)
                .put("expires", expires).put("digest", Mail.digest(id, kind, expires, body)), path);
        return id;
    }

    @Test public void homeFeedPagesCollapsesSharesAndSaves() throws Exception {
        Phone phone = Members.enrolled("Ann");
        String ben = friend(phone, "Ben"), cid = friend(phone, "Cid");
        // Ten posts in all: the link post, Ben post 1 to 8, then Cid's. Newest first, the first
        // page runs from Cid's down to Ben post 2, and Older holds Ben post 1 and the link post.
        receive(phone, ben, "post", "Read https://news.example/story");
        for (int i = 1; i <= 8; i++) receive(phone, ben, "post", "Ben post " + i);
        // A few milliseconds' pause so Cid's timestamp is strictly later than Ben's posts.
        Thread.sleep(5); // Cid's post is the newest.
        receive(phone, cid, "post", "Cid here");
        phone.tap("Home").await("Cid here");
        assertTrue(phone.texts().containsAll(List.of("Ben", "Cid", "Ben post 2", "Older")));
        assertFalse(phone.texts().contains("Ben post 1"));
        phone.tap("Older").await("Ben post 1").await("Open news.example").tap("Open news.example");
        // The link button starts an activity carrying the full URL as its data.
        assertEquals("https://news.example/story", shadowOf(phone.main.get()).getNextStartedActivity().getDataString());
        phone.tap("Newer").await("Cid here");
        // Save Cid's post, then share it with Ben: the copy heads Home as Ann's own post.
        phone.tap("Bookmark post").tap("Profile").tap("Saved Posts").await("Cid here");
        phone.tap("Home").await("Cid here").tap("Share post").tap("Ben").tap("Share").await("Copy queued for Ben");
        phone.idle(300).await("You  ·  Ben");
        // Minimized: folded in Home until shown; muted: gone from Home, folded in Saved Posts.
        phone.tap("Post options for Cid").tap("Minimize posts").await("Show post");
        // Cid's own post is folded, but Ann's shared copy still shows its text, so one occurrence
        // remains; showing the post makes two.
        assertEquals(1, Collections.frequency(phone.texts(), "Cid here"));
        phone.tap("Show post").await("Collapse post");
        assertEquals(2, Collections.frequency(phone.texts(), "Cid here"));
        phone.tap("Collapse post").await("Show post").tap("Post options for Cid").tap("Mute posts").idle(300);
        // Muting removes Cid's post from Home altogether, leaving no folded entry to show.
        assertFalse(phone.texts().contains("Show post"));
        phone.tap("Profile").tap("Saved Posts").await("Show post").tap("Show post").await("Cid here");
    }
    @Test public void createSharesTextWithAFriendAndAPhotographWithAGroup() throws Exception {
        Phone phone = Members.enrolled("Ann");
        String ben = friend(phone, "Ben"), cid = friend(phone, "Cid");
        // Creates the group straight in the store with a random id, bypassing the group screens.
        phone.main.get().social.store.group(UUID.randomUUID().toString(), "Crew", List.of(ben, cid));
        phone.tap("Create").tap("Choose audience").tap("Ben").type("Write a post", "Hello Ben").tap("Share post")
                .await("Queued for Ben").await("Hello Ben");
        File image = File.createTempFile("photo", ".png");
        // A 300×200 blue bitmap written as PNG to a temp file that the picker then returns.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        phone.tap("Create").tap("Choose audience").tap("Group · Crew").tap("Add photograph").pick(image)
                .await("Photograph ready to share.").await("Change photograph");
        assertEquals(1, views(phone, "Selected photograph"));
        phone.type("Write a post", "Lake").tap("Share post").await("Queued for Group · Crew").await("Lake");
        // Two queued photo items, matching the two members of Crew.
        assertEquals(2, phone.main.get().mail.count("kind='photo' AND state='queued'"));
        phone.idle(300);
        assertEquals(2, views(phone, "Shared photograph"));
    }

    static int views(Phone phone, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by content description, not by visible text.
        phone.top().getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Views that exist but are not on screen are dropped so they are not counted.
        found.removeIf(v -> !v.isShown());
        return found.size();
    }

    @Test public void conversationQueuesAMessageAndShowsTheReply() throws Exception {
        Phone phone = Members.enrolled("Ann");
        String ben = friend(phone, "Ben");
        phone.tap("Messages").tap("Ben").type("Write a message", "Hi Ben").tap("Send message").await("Hi Ben");
        phone.await("Conversation").await("Messages queued");
        // Outgoing messages end with a status after a dot and two spaces; "queued" means not yet
        // delivered.
        assertTrue(phone.texts().stream().anyMatch(t -> t.endsWith("·  queued")));
        receive(phone, ben, "message", "Hi Ann");
        phone.await("Hi Ann");
    }

    @Test public void discussionCountsReactionsAndShowsComments() throws Exception {
        Phone phone = Members.enrolled("Ann");
        String ben = friend(phone, "Ben"), post = receive(phone, ben, "post", "Ben news");
        // Ann's reaction makes the count 1; Ben's reaction received below raises it to 2 only
        // after Refresh discussion.
        phone.tap("Home").await("Ben news").tap("React to post").await("Reaction added").tap("Open discussion").await("1 reaction")
                .type("Write a comment", "Nice").tap("Send comment").await("You · Nice");
        // The body names the discussed post by its id in "parent".
        receive(phone, ben, "reaction", new JSONObject().put("parent", post).put("own", true).put("liked", true).toString());
        receive(phone, ben, "comment", new JSONObject().put("parent", post).put("own", true).put("text", "Thanks").toString());
        phone.tap("Refresh discussion").await("2 reactions").await("Ben · Thanks");
        // Refreshing keeps the user on the Post screen.
        assertEquals("Post", phone.main.get().current);
    }
    @Test public void friendsProfileNicknameAndPostVisibility() throws Exception {
        Phone phone = Members.enrolled("Ann");
        friend(phone, "Ben"); friend(phone, "Cid");
        phone.tap("Profile").tap("Friends").tap("Show following").await("Show all friends").tap("Ben").await("Member profile");
        assertTrue(phone.texts().containsAll(List.of("Following · Show posts normally", "Show this member’s posts in Home.")));
        phone.tap("Personal nickname").type("Private nickname", "Benji").tap("Save").await("Benji");
        phone.tap("Post visibility").tap("Minimize posts").await("Following · Minimize posts");
        phone.tap("Post visibility").tap("Unfollow").await("Not following · Unfollow").back().await("Friends");
        phone.tap("Show following").await("Cid");
        assertFalse(phone.texts().contains("Benji"));
        // Block asks for confirmation first; once blocked, the profile has no Message action and
        // Cid leaves Messages.
        phone.tap("Cid").tap("Post visibility").tap("Block").await("Block Cid?").tap("Block").await("Blocked · Block");
        assertFalse(phone.texts().contains("Message"));
        phone.tap("Messages").await("Benji");
        assertFalse(phone.texts().contains("Cid"));
        phone.tap("Profile").tap("Friends").tap("Benji").tap("Post visibility").tap("Show posts normally")
                .await("Following · Show posts normally").tap("Message").await("Conversation");
    }

    @Test public void groupsAreCreatedRenamedAndChanged() throws Exception {
        Phone phone = Members.enrolled("Ann");
        friend(phone, "Ben");
        String cid = friend(phone, "Cid");
        // Saving with no name and no friend selected is refused with this message.
        phone.tap("Profile").tap("Groups").tap("New group").tap("Save group").await("Name the group and select at least one friend");
        phone.type("Group name", "Crew").tap("Ben").tap("Save group").await("Crew").tap("Crew")
                .type("Group name", "Team").tap("Ben").tap("Cid").tap("Save group").await("Team");
        assertFalse(phone.texts().contains("Crew"));
        Social store = phone.main.get().social.store;
        // Only one group exists, so the first key of circles() is the renamed one.
        assertEquals(List.of(cid), store.members(store.circles().keySet().iterator().next()));
    }
    @Test public void composingRefusesNoFriendsNoAudienceAndEmptyText() throws Exception {
        Phone phone = Members.enrolled("Ann");
        phone.tap("Create").tap("Choose audience").await("Connect to a friend first in Connections.");
        friend(phone, "Ben");
        phone.tap("Create").type("Write a post", "Hi").tap("Share post").await("Choose a friend or group first");
        // An empty message falls outside 1–1800 bytes and is refused.
        phone.tap("Messages").tap("Ben").tap("Send message").await("Enter 1–1800 bytes of text");
        // None of the refused attempts left an outgoing row.
        assertEquals(0, phone.main.get().mail.count("dir='out'"));
    }

    @Test public void receivingRefusesTamperedExpiredIndirectAndBlockedItems() throws Exception {
        Phone phone = Members.enrolled("Ann");
        String ben = friend(phone, "Ben");
        Mail mail = phone.main.get().mail;
        String id = UUID.randomUUID().toString(), reaction = new JSONObject().put("parent", id).put("own", true).put("liked", true).toString();
        long expires = System.currentTimeMillis() + 60_000;
        JSONObject item = new JSONObject().put("id", id).put("kind", "post").put("body", "Hi").put("expires", expires)
                .put("digest", Mail.digest(id, "post", expires, "Hi"));
        // Changing the body without recomputing the digest is caught as tampering.
        refused("Message digest mismatch", () -> mail.accept(ben, new JSONObject(item.toString()).put("body", "Bye"), "Wi-Fi"));
        // An expiry of 1 ms after the epoch is long past.
        refused("Expired or invalid message", () -> mail.accept(ben, new JSONObject(item.toString()).put("expires", 1), "Wi-Fi"));
        // Reactions are refused when they arrive through "courier" instead of a direct link.
        refused("Direct connection required", () -> receiveOver(mail, ben, "reaction", reaction, "courier"));
        // receive recomputes the digest, so only the upper-cased parent id, no longer matching the
        // post id, causes this refusal.
        refused("Invalid discussion reference", () -> receive(phone, ben, "reaction", reaction.replace(id, id.toUpperCase())));
        long at = mail.accept(ben, item, "Wi-Fi").getLong("at");
        // Accepting the same item twice returns the first record's time instead of storing a
        // second one.
        assertEquals(at, mail.accept(ben, item, "Wi-Fi").getLong("at"));
        // Same id with a different body, even with a correct digest, is refused as a conflict.
        refused("Message ID conflict", () -> mail.accept(ben, new JSONObject(item.toString()).put("body", "Bye")
                .put("digest", Mail.digest(id, "post", expires, "Bye")), "Wi-Fi"));
        mail.rules.set(ben, "Ben", "minimize");
        // With Ben's rule set to minimize, a photo from him is refused.
        refused("Communication unavailable", () -> receive(phone, ben, "photo", "{}"));
        mail.rules.set(ben, "Ben", "block");
        refused("Communication unavailable", () -> receive(phone, ben, "post", "Hi again"));
    }

    interface Step { void run() throws Exception; }

    static void refused(String message, Step step) {
        // Passes only if the step throws an Exception with exactly this message. An AssertionError
        // is not an Exception, so an assertion failing inside the step still propagates.
        try { step.run(); } catch (Exception e) { assertEquals(message, e.getMessage()); return; }
        throw new AssertionError("Not refused: " + message);
    }
}
