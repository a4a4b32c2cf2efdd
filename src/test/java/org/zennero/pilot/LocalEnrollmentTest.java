/*
 * Enrolls a fresh phone from Advanced Enrollment by three local paths: a short code from a LAN
 * endpoint over Wi-Fi, a signed friend invitation, and a USB request signed by the test operator.
 * The last test walks the short code's refusals: no Wi-Fi, a malformed code, an expired code and
 * too many wrong attempts, each leaving the phone on the same screen.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.LanEndpoint;
import org.zennero.stubs.Operator;
import org.zennero.stubs.Phone;
import org.zennero.stubs.Radios;

/** Advanced Enrollment's local paths, ending at the test operator. */
@RunWith(RobolectricTestRunner.class)
public class LocalEnrollmentTest {
    static final String FIELD = "Local code or signed invitation", JOINED = "Joined District Signal successfully.";
    /**
     * Only the short-code tests start an endpoint, so teardown stops it only when one exists.
     */
    LanEndpoint lan;

    @After public void stop() { if (lan != null) lan.stop(); }

    /** The phone joins the Wi-Fi that the LAN endpoint is on. */
    static void wifi() throws Exception {
        // Puts the phone on a Wi-Fi network with a /8 prefix around the endpoint's resolved
        // address, so the short code can reach it.
        Radios.wifi(InetAddress.getByName("enroll.lan.example").getHostAddress() + "/8");
    }

    static Phone join(Phone phone, String code, String message) {
        return phone.type(FIELD, code).tap("Join District Signal").await(message);
    }

    static void member(Phone phone, String name) {
        assertEquals("Connections", phone.main.get().current);
        // The membership line must end right after the name, so a longer name that starts with it
        // would fail.
        assertTrue(String.join("\n", phone.texts()).contains("Membership · " + name + "\n"));
    }

    @Test public void localCodeOverWifiMakesAMemberOnce() throws Exception {
        lan = new LanEndpoint();
        wifi();
        // Issues a code for the named member; the last test passes -1 instead to get a code that
        // is already expired.
        String code = lan.code("Bea", 60_000);
        Phone phone = join(new Phone().start().tap("Advanced Enrollment"), code, JOINED);
        member(phone, "Bea");
        phone.tap("Renew with a fresh invitation").tap("Advanced Enrollment");
        // The same code used a second time is refused as already used by another phone.
        join(phone, code, "Another phone already used this invitation. Ask for a new one.");
    }

    @Test public void signedFriendInvitationMakesAMember() throws Exception {
        Phone phone = new Phone().start().tap("Advanced Enrollment").tap("Ask for a friend invitation")
                .await("Send your device request privately to your inviter. Paste their KIN1 reply here and tap Join District Signal.");
        // The request the phone shares is the text the inviter signs with Operator.signFriend.
        String request = phone.shared();
        member(join(phone, Operator.signFriend(request, "Cid"), JOINED), "Cid");
    }

    @Test public void usbRequestSignedIntoMembershipMakesAMember() throws Exception {
        member(Members.enrolled("Dee"), "Dee");
    }

    @Test public void localCodesRefused() throws Exception {
        lan = new LanEndpoint();
        Phone phone = new Phone().start().tap("Advanced Enrollment");
        shadowOf((ConnectivityManager) phone.main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // With every network cleared, the code cannot reach the endpoint, and the phone points to
        // the friend invitation instead.
        join(phone, lan.code("Eve", 60_000), "This short code needs the inviter’s Wi-Fi. Away from it, use Ask for a friend invitation below.");
        wifi();
        join(phone, "12345", "Enter all 24 letters and digits of your invitation, or paste the complete KIN1 invitation.");
        join(phone, lan.code("Eve", -1), "Invitation expired. Ask for a new one.");
        // LIMIT wrong codes in a row use up the endpoint's attempts, so the next code is refused
        // as too many attempts even though it is valid.
        for (int i = 0; i < LanEndpoint.LIMIT; i++) join(phone, "0123 4567 89ab cdef 0123 4567", "Code not accepted. Check it with your inviter.");
        join(phone, lan.code("Eve", 60_000), "Too many attempts. Wait one minute and retry.");
        // None of the refusals leaves the Advanced Enrollment screen.
        assertEquals("Advanced Enrollment", phone.main.get().current);
    }
}
