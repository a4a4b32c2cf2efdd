/*
 * Exercises enrollment, profile editing, invitations and membership checks against OnlineService,
 * which each test gets fresh from OnlineService.start in the @Before method and ends with the
 * static OnlineService.stop in @After. Most tests begin with joined, which drives a Phone through
 * the enrollment form with an operator invitation, then tap through screens and await texts. The
 * static helper other redeems a code from a second key pair straight against the service, so a
 * code can be used up or a second account created without the phone. until and shows idle the
 * phone so its background work can finish before assertions. The service's invitations and
 * accounts maps are read to confirm what reached the server.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.OnlineService;
import org.zennero.stubs.Phone;

/** Jobs 1, 2, 8, 10, 11, 12 and 19 against the online service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMembershipTest {
    /**
     * Read by joined and by the tests to create invitations, change or revoke accounts behind the
     * phone's back, and inspect the server side.
     */
    OnlineService service;

    @Before public void service() throws Exception { service = OnlineService.start(); }

    @After public void stop() { OnlineService.stop(); }

    /** A phone joined with a fresh operator invitation through the enrollment form, on Home. */
    Phone joined(String username) throws Exception {
        // An empty username, as in checkRegisteredUsername, lets the service assign a handle; the
        // invitation's recipient_name later records the typed display name "Ann", not the label
        // "For Ann"; tapping Continue to Home after the privacy screen is what leaves the phone on
        // Home.
        return new Phone().start().type("Your display name", "Ann").type("Username (optional · one can be assigned)", username)
                .type("Invitation code or link", service.invite("For Ann")).tap("Create account and join")
                .await("Choose your privacy settings").tap("Continue to Home");
    }

    /** Another phone redeems the code with its own key (a v1 proof); returns the service's reply. */
    static JSONObject other(OnlineService service, String code) throws Exception {
        // A fresh EC key pair makes the redeeming device a member distinct from any phone in the
        // test.
        KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Dropping the two-character "K-" prefix and the dashes turns "K-ABCD-EFGH" into
        // "ABCDEFGH"; pub is the encoded public key in standard Base64.
        String bare = code.substring(2).replace("-", ""), pub = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(key.getPrivate());
        // The signed bytes are the v1 line, the bare code and the public key joined by newlines in
        // UTF-8, so any change of order or separator here must be matched wherever the proof is
        // verified.
        sign.update(("Zennero enroll v1\n" + bare + "\n" + pub).getBytes("UTF-8"));
        // The reply carries the issued certificate and the account, which checkRegisteredUsername
        // reads.
        return service.enroll(new JSONObject().put("code", bare).put("public", pub)
                .put("proof", Base64.getEncoder().encodeToString(sign.sign())));
    }

    /**
     * This fingerprint of the member certificate is the value service.invitations stores as
     * recipient and the key service.accounts and service.edit use.
     */
    static String fingerprint(Phone phone) throws Exception { return PeerChannel.fingerprint(phone.main.get().identity.member()); }

    /** Lets up to ten seconds pass until done holds. */
    static Phone until(Phone phone, BooleanSupplier done) {
        // 500 rounds of 20 ms idle give the ten seconds; the loop ends early once done holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) phone.idle(20);
        // done is checked once more after the loop, and a failure message lists the phone's
        // on-screen texts to show where it stalled.
        assertTrue(phone.texts().toString(), done.getAsBoolean());
        return phone;
    }

    /** Waits until a text on the screen contains the part. */
    static Phone shows(Phone phone, String part) {
        // Matches by substring, so a short part such as "Membership · @ann" also matches a longer
        // line.
        return until(phone, () -> phone.texts().stream().anyMatch(text -> text.contains(part)));
    }

    @Test public void joinWithCode() throws Exception {
        Phone phone = joined("@Ann_1");
        assertEquals("Home", phone.main.get().current);
        // The typed "@Ann_1" comes back as the label "@ann_1", so the entered capitals are not
        // kept as typed.
        assertEquals("@ann_1", Identity.label(phone.main.get().identity.member()));
        String fingerprint = fingerprint(phone);
        // The invitation is found by its recipient fingerprint, since joined does not keep the
        // code it redeemed.
        JSONObject invitation = service.invitations.values().stream()
                .filter(i -> i.optString("recipient").equals(fingerprint)).findFirst().get();
        assertEquals("redeemed", invitation.getString("status"));
        assertEquals("Ann", invitation.getString("recipient_name"));
    }

    @Test public void invitationLinkFillsTheForm() throws Exception {
        String code = service.invite("Link");
        Phone phone = new Phone().start().link("https://app.example/join#" + code)
                .await("Invitation filled in. Choose your display name to join.");
        // The code after "#" in the link lands in the invitation field, shown after its label.
        assertTrue(phone.texts().contains("Invitation code or link: " + code));
        phone.type("Your display name", "Bea").tap("Create account and join").await("Choose your privacy settings");
        // No username was typed, so the label must be an assigned handle beginning with "@member".
        assertTrue(Identity.label(phone.main.get().identity.member()).startsWith("@member"));
    }

    @Test public void refusedCodesAreExplained() throws Exception {
        // This code was not created by service.invite in this test, so the service answers with
        // the generic refusal.
        Phone phone = new Phone().start().type("Your display name", "Cy")
                .type("Invitation code or link", "K-0123456789ABCDEF01234567").tap("Create account and join")
                .await("Code not accepted. Check it with your inviter.");
        String used = service.invite("Twice");
        // Redeeming the code first from another key makes the phone's attempt fail with the
        // already-used message instead.
        other(service, used);
        phone.type("Invitation code or link", used).tap("Create account and join")
                .await("Another phone already used this invitation. Ask for a new one.");
        // Neither refusal may leave the phone enrolled.
        assertFalse(phone.main.get().enrolled());
    }

    @Test public void checkRegisteredUsername() throws Exception {
        Phone phone = joined("");
        JSONObject bea = other(service, service.invite("Bea"));
        // Bea's certificate from the reply is decoded and fingerprinted as the phone does, so the
        // mailbox entry below refers to the same member.
        String peer = PeerChannel.fingerprint(Identity.cert(new ByteArrayInputStream(Identity.decode(bea.getString("certificate")))));
        // A peer session once recorded this member, without a handle.
        phone.main.get().mail.peer(peer, "Bea");
        // The check must fetch Bea's handle from the service, since the recorded peer entry only
        // has her display name.
        phone.tap("Profile").tap("Friends").tap("Member 1").tap("Check registered username")
                .await("@" + bea.getJSONObject("account").getString("username"));
    }

    @Test public void editProfileSavesAndRefreshes() throws Exception {
        Phone phone = joined("ann");
        phone.tap("Profile").tap("Edit profile").type("Display name", "Ann B").type("Registered username", "ann_b")
                .type("Biography (optional)", "Hello").tap("Save profile").await("Profile saved.");
        assertTrue(phone.texts().containsAll(List.of("@ann_b", "Ann B")));
        // The account changes on another device; the refresh brings it here.
        service.edit(fingerprint(phone), new JSONObject().put("revision", 2).put("username", "ann_c").put("display", "Ann C").put("bio", "Hi"));
        // Refresh replaces the form with the server copy, so all three values set by service.edit
        // appear after their field labels.
        phone.tap("Edit profile").tap("Refresh registered profile").await("Registered username: ann_c");
        assertTrue(phone.texts().containsAll(List.of("Display name: Ann C", "Biography (optional): Hi")));
    }

    @Test public void rejectedProfileEditStaysADraft() throws Exception {
        Phone phone = joined("ann");
        // The server copy changes before the phone saves, so the phone's save meets a conflict.
        service.edit(fingerprint(phone), new JSONObject().put("revision", 1).put("username", "ann").put("display", "Ann").put("bio", "Tablet"));
        phone.tap("Profile").tap("Edit profile").type("Biography (optional)", "Phone").tap("Save profile")
                .await("Your profile was changed elsewhere. Refresh it, then save again.");
        // The conflict is remembered in the identity state, not only shown as a message.
        assertTrue(phone.main.get().identity.state.getBoolean("profileNeedsReview", false));
        // Reopening the editor must still show the unsaved bio "Phone" together with the draft
        // note.
        phone.back().tap("Profile").tap("Edit profile").await("Biography (optional): Phone")
                .await("Your edits are saved here until confirmed online. Refresh before retrying a conflicting change.");
        phone.tap("Refresh registered profile");
        // Waits until the refresh has stored accountRevision 2, idles so the form settles, and
        // checks the draft "Phone" still fills the field over the server's "Tablet" before saving
        // again.
        until(phone, () -> phone.main.get().settings.getLong("accountRevision", 0) == 2).idle(100).await("Biography (optional): Phone").tap("Save profile").await("Profile saved.");
        assertEquals("Phone", service.accounts.get(fingerprint(phone)).getString("bio"));
    }

    @Test public void inviteAFriend() throws Exception {
        Phone phone = joined("ann");
        // A newly joined member starts with five invitations to give out.
        phone.tap("Profile").tap("Invite a Friend").await("5 of 5 invitations available")
                .type("Private invitation label", "Bea").tap("Create invitation").await("Share invitation").await("Bea · ready");
        // The code is the only on-screen text beginning with "K-".
        String code = phone.texts().stream().filter(t -> t.startsWith("K-")).findFirst().get();
        // The service keys invitations by the hex SHA-256 of the bare code in US-ASCII, so the key
        // is rebuilt the same way: strip "K-" and dashes, hash, hex-encode.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(code.substring(2).replace("-", "").getBytes("US-ASCII")));
        assertEquals("Bea", service.invitations.get(hash).getString("label"));
        phone.tap("Copy code").await("Invitation code copied.");
        ClipboardManager clipboard = phone.main.get().getSystemService(ClipboardManager.class);
        // Copy places exactly the displayed code, prefix and dashes included, on the clipboard.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        phone.tap("Share or show QR").tap("Share link");
        // Share link sends the same join URL form that invitationLinkFillsTheForm opens.
        assertEquals("https://app.example/join#" + code, phone.shared());
        phone.tap("Share or show QR").tap("Show QR").await("Scan to join District Signal").tap("Close");
        phone.tap("Invitation privacy").type("Your display name", "Ann").tap("Show name");
        String shown = "Your invitations currently show Ann.";
        // Reopens the privacy dialog until it reports the name; each miss goes back and idles 100
        // ms, so the setting has about five seconds to arrive.
        for (int i = 0; i < 50 && !phone.await("Invitation privacy").tap("Invitation privacy").texts().contains(shown); i++) phone.back().idle(100);
        phone.await(shown).tap("Cancel");
        phone.tap("Revoke invitation").tap("Revoke").await("Bea · revoked");
        // Revoking Bea gave her slot back: 5 available, minus 1 for Bea, plus 1 on revoke, minus
        // these 5 leaves the 0 awaited below.
        for (int i = 1; i <= 5; i++)
            phone.type("Private invitation label", "Friend " + i).tap("Create invitation").await("Share invitation").back()
                    .await("Friend " + i + " · ready");
        // The revoked invitation is listed under Older invitations.
        phone.await("0 of 5 invitations available").tap("Older invitations").await("Bea · revoked");
    }

    @Test public void checkMembershipNowCounts() throws Exception {
        Phone phone = joined("ann");
        Identity identity = phone.main.get().identity;
        // Waits for the check made after joining to finish so the request counter read next is
        // settled.
        shows(phone.tap("Profile").tap("Connections"), "Membership check · Checked");
        long calls = identity.state.getLong("httpCalls", 0);
        phone.tap("Check membership now");
        // Waits until the counter rises and the status has left "Checking".
        until(phone, () -> identity.state.getLong("httpCalls", 0) > calls && !identity.online.status.startsWith("Checking"));
        // Exactly one more request is expected: if calls was 3 the line must read "· 4 ·",
        // followed by the body-byte figure from the same httpTx state.
        shows(phone, "Membership HTTP requests · " + (calls + 1) + " · Body bytes sent / received · " + identity.state.getLong("httpTx", 0));
        shows(phone, "Membership · @ann");
    }

    @Test public void revokedMembershipShows() throws Exception {
        Phone phone = joined("ann");
        shows(phone.tap("Profile").tap("Connections"), "Membership check · Checked");
        // Revoked on the server only; the phone learns of it from the manual check.
        service.revoke(fingerprint(phone));
        // Both the membership line and the check status must change to Revoked.
        shows(phone.tap("Check membership now"), "Membership · Revoked");
        shows(phone, "Membership check · Revoked");
    }

    @Test public void renewalJobRunsTheCheck() throws Exception {
        Phone phone = joined("ann");
        Identity identity = phone.main.get().identity;
        // Joining must have scheduled RenewalJob as a periodic job under id 4101.
        JobInfo job = phone.main.get().getSystemService(JobScheduler.class).getPendingJob(4101);
        assertEquals(RenewalJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // Waits for the first check so its result cannot be mistaken for the job's.
        until(phone, () -> identity.online.status.startsWith("Checked"));
        // The job has to run the check with the activity paused and stopped.
        phone.main.pause().stop();
        // Seven hours later the check is due again.
        long due = System.currentTimeMillis() - 7 * 3600_000L;
        // commit writes the backdated checkedAt synchronously, so it is in place before the job
        // starts.
        identity.state.edit().putLong("checkedAt", due).commit();
        RenewalJob renewal = Robolectric.buildService(RenewalJob.class).create().get();
        // A true return means the work goes on in the background; the shadow then reports when
        // jobFinished is called.
        assertTrue(renewal.onStartJob(null));
        until(phone, () -> shadowOf(renewal).getIsJobFinished());
        assertTrue(identity.online.status.startsWith("Checked"));
        // A checkedAt later than the backdated value shows the job ran a new check.
        assertTrue(identity.state.getLong("checkedAt", 0) > due);
    }
}
