package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.OnlineService;
import org.zennero.stubs.Operator;
import org.zennero.stubs.Phone;

/** Job 14's refusals on one phone: capsules it must not take, and the mailbox's own limits. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    @Before public void service() throws Exception { OnlineService.start(); }

    @After public void stop() { OnlineService.stop(); }

    static String hex() { return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""); }

    @Test public void capsulesRefused() throws Exception {
        Phone phone = Members.enrolled("Ann");
        Main main = phone.main.get();
        String me = PeerChannel.fingerprint(main.identity.member()), src = hex(), dst = hex();
        // Two members this phone has met directly.
        main.mail.peer(src, "Bea");
        main.mail.peer(dst, "Cy");
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Use trusted forwarding");
        Forwarding forwarding = main.links.forwarding;
        JSONObject capsule = new JSONObject().put("type", "item").put("src", src).put("dst", dst)
                .put("id", UUID.randomUUID().toString()).put("expires", System.currentTimeMillis() + 3_600_000L).put("box", "AAAA").put("sig", "AAAA");
        // Holding a capsule for someone else needs "Store encrypted items for trusted peers" and trust in both.
        assertEquals("Relay consent required", refusal(forwarding, src, capsule));
        phone.tap("Store encrypted items for trusted peers").tap("Trusted forwarding peers").tap("Member 1 · " + src.substring(0, 12))
                .tap("Member 2 · " + dst.substring(0, 12)).tap("Done");
        // ... and, as set by default, a charging phone: this one is not.
        assertEquals("Relay consent required", refusal(forwarding, src, capsule));
        phone.tap("Only relay while charging");
        assertEquals("First connect directly with forwarding enabled on both endpoints", refusal(forwarding, src, capsule));
        // A capsule for this phone from a member met before, its box changed after signing.
        KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        java.security.cert.X509Certificate cert = Operator.issue(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()), "Bea",
                Operator.membersCa(), Operator.key("members-ca"), 90);
        src = PeerChannel.fingerprint(cert);
        forwarding.remember(src, cert);
        capsule.put("src", src).put("dst", me);
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(key.getPrivate());
        sign.update(("Zennero HPKE 1\nitem\n" + src + "\n" + me + "\n" + capsule.getString("id") + "\n" + capsule.getLong("expires") + "\nAAAA").getBytes("UTF-8"));
        capsule.put("sig", Base64.getEncoder().encodeToString(sign.sign())).put("box", "AAAB");
        assertEquals("Forwarding signature refused", refusal(forwarding, src, capsule));
    }

    static String refusal(Forwarding forwarding, String courier, JSONObject capsule) {
        try { forwarding.receive(courier, capsule); return "taken"; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void mailboxLimits() throws Exception {
        Phone phone = Members.enrolled("Ann");
        Main main = phone.main.get();
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Use encrypted operator mailbox");
        // The phone reports no Wi-Fi: with no mobile allowance nothing is sent.
        shadowOf(main.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        phone.tap("Profile").tap("Connections").tap("Sync encrypted mailbox");
        OnlineMembershipTest.shows(phone, "Operator mailbox · Waiting for Wi-Fi. Mobile mailbox traffic is disabled. · 0 requests");
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Daily mobile mailbox allowance · 0 KiB").tap("64 KiB");
        // Each call counts its body and 12 KiB for the reply: five fit in 64 KiB, the sixth does not.
        for (int i = 1; i <= 5; i++) {
            phone.tap("Profile").tap("Connections").tap("Sync encrypted mailbox");
            OnlineMembershipTest.shows(phone, "Operator mailbox · Last sync ");
            OnlineMembershipTest.shows(phone, " · " + i + " requests");
        }
        phone.tap("Sync encrypted mailbox");
        OnlineMembershipTest.shows(phone, "Operator mailbox · Daily mobile data allowance reached · 5 requests");
        // Turned off, the mailbox stops and a sync does nothing.
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Use encrypted operator mailbox");
        assertEquals("Disabled", main.links.mailbox.status);
        main.links.mailbox.sync();
        phone.tap("Profile").tap("Connections").idle(500);
        OnlineMembershipTest.shows(phone, "Operator mailbox · off · 5 requests");
        assertFalse(phone.texts().contains("Sync encrypted mailbox"));
        assertTrue(main.settings.getLong("cellUsed", 0) > 5 * 12288);
    }
}
