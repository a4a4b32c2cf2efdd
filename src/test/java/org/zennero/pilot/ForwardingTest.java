package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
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

    KeyPair key;

    /** An item from src to dst, signed with key as Forwarding.seal signs it. */
    JSONObject capsule(String src, String dst, String box) throws Exception {
        JSONObject c = new JSONObject().put("type", "item").put("src", src).put("dst", dst).put("id", UUID.randomUUID().toString())
                .put("expires", System.currentTimeMillis() + 3_600_000L).put("box", box);
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(key.getPrivate());
        sign.update(("Zennero HPKE 1\nitem\n" + src + "\n" + dst + "\n" + c.getString("id") + "\n" + c.getLong("expires") + "\n" + box).getBytes("UTF-8"));
        return c.put("sig", Base64.getEncoder().encodeToString(sign.sign()));
    }

    @Test public void capsulesRefusedAndLimited() throws Exception {
        Phone phone = Members.enrolled("Ann");
        Main main = phone.main.get();
        key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509Certificate bea = Operator.member(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()), "Bea");
        String src = PeerChannel.fingerprint(bea), dst = PeerChannel.fingerprint(Operator.membersCa());
        // Two members this phone has met directly, Bea sending to Cy.
        main.mail.peer(src, "Bea");
        main.mail.peer(dst, "Cy");
        main.hub.forwarding.remember(src, bea);
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Use trusted forwarding");
        JSONObject capsule = capsule(src, dst, "AAAA");
        // Holding a capsule for someone else needs "Store encrypted items for trusted peers" and trust in both.
        assertEquals("Relay consent required", refusal(main, src, capsule));
        phone.tap("Store encrypted items for trusted peers").tap("Trusted forwarding peers").tap("Member 1 · " + src.substring(0, 12))
                .tap("Member 2 · " + dst.substring(0, 12)).tap("Done");
        // ... and, as set by default, a charging phone: this one is not.
        assertEquals("Relay consent required", refusal(main, src, capsule));
        phone.tap("Only relay while charging");
        assertEquals("Forwarding signature refused", refusal(main, src, capsule.put("box", "AAAB")));
        // Held capsules count against the daily traffic, then the storage, as set.
        phone.tap("Daily forwarding traffic · 256 KiB").tap("64 KiB");
        String box = "A".repeat(6000), answer;
        while ((answer = refusal(main, src, capsule(src, dst, box))).equals("taken"));
        assertEquals("Daily forwarding allowance reached", answer);
        OnlineMembershipTest.shows(phone.tap("Profile").tap("Connections"), "Encrypted items held for others · 10");
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Daily forwarding traffic · 64 KiB").tap("4096 KiB");
        while ((answer = refusal(main, src, capsule(src, dst, box))).equals("taken"));
        assertEquals("Forwarding storage limit reached", answer);
        assertTrue(main.hub.forwarding.held() > 160);
    }

    static String refusal(Main main, String courier, JSONObject capsule) {
        try { main.hub.forwarding.receive(courier, capsule); return "taken"; } catch (Exception e) { return e.getMessage(); }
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
        assertEquals("Disabled", main.hub.mailbox.status);
        main.hub.mailbox.sync();
        phone.tap("Profile").tap("Connections").idle(500);
        OnlineMembershipTest.shows(phone, "Operator mailbox · off · 5 requests");
        assertFalse(phone.texts().contains("Sync encrypted mailbox"));
        assertTrue(main.settings.getLong("cellUsed", 0) > 5 * 12288);
    }
}
