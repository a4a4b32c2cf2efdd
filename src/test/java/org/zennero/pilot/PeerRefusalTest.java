/*
 * Runs real Links sessions inside one process, with the Wi-Fi transport replaced by piped streams,
 * to see why a session ends once TLS is up. session registers a Links with the hub and starts it
 * on the given streams; ended polls hub.notice for a "Disconnected" message and clears it for the
 * next case. The single test runs three cases in order: a phone talking to itself, a peer whose
 * certificate is blocked, and a peer whose one frame carries a different version.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.Operator;

/** The checks a peer session makes once TLS is up, over two in-process stream ends. */
@RunWith(RobolectricTestRunner.class)
public class PeerRefusalTest {
    /**
     * Set at the start of the test from the enrolled phone and shared by every helper.
     */
    PeerHub hub;

    void session(boolean host, InputStream in, OutputStream out) {
        Links links = new Links(hub, host, "");
        // The transport ignores its arguments and returns the fixed streams, so no socket is
        // opened.
        links.transports.put(Links.WIFI, (owner, slot, master, remote) -> new PeerTransport.Streams(in, out));
        hub.sessions.add(links);
        links.start(Links.WIFI, host, "");
    }

    String ended() throws Exception {
        // Polls every 100 ms up to 200 times, about twenty seconds; if nothing arrives, the
        // current notice is returned and the assertion fails with it.
        for (int i = 0; i < 200 && !hub.notice.startsWith("Disconnected"); i++) Thread.sleep(100);
        String notice = hub.notice;
        // Cleared so the next case cannot see the previous disconnect.
        hub.notice = "";
        return notice;
    }

    /** Another member's phone answering this one's session with one frame. */
    void peer(SSLContext tls, String frame) throws Exception {
        // Each pipe buffers 1 << 16 = 65536 bytes.
        PipedInputStream toPeer = new PipedInputStream(1 << 16), toUs = new PipedInputStream(1 << 16);
        OutputStream ours = new PipedOutputStream(toPeer), theirs = new PipedOutputStream(toUs);
        new Thread(() -> {
            // The peer reads this phone's first frame, sends its own, then sleeps three seconds to
            // keep its end open while the session judges the frame; its errors are ignored, as
            // only the session's verdict is checked.
            try { PeerChannel channel = new PeerChannel(tls, false, toPeer, theirs); channel.read(); channel.write(frame); Thread.sleep(3000); }
            catch (Exception ignored) { }
        }).start();
        session(false, toUs, ours);
    }

    @Test public void sessionRefusesOwnIdentityBlockedPeerAndOtherVersion() throws Exception {
        hub = PeerHub.get(Members.enrolled("Ann").main.get());
        // Wi-Fi is switched on in the hub's preferences before any session starts.
        hub.prefs.edit().putBoolean(Links.WIFI, true).apply();
        hub.notice = "";
        // Two crossed pipes join a host and a non-host session of the same phone, so both ends
        // present one identity.
        PipedInputStream a = new PipedInputStream(1 << 16), b = new PipedInputStream(1 << 16);
        session(true, a, new PipedOutputStream(b));
        session(false, b, new PipedOutputStream(a));
        assertEquals("Disconnected · Same device identity", ended());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair bob = generator.generateKeyPair();
        // Bob's member certificate, chained to the members CA in an in-memory PKCS12 store with
        // empty passwords, lets the TLS handshake with the phone succeed.
        X509Certificate card = Operator.member(Base64.getEncoder().encodeToString(bob.getPublic().getEncoded()), "Bob");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null);
        store.setKeyEntry("bob", bob.getPrivate(), new char[0], new Certificate[] { card, Operator.membersCa() });
        store.setCertificateEntry("members", Operator.membersCa());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, new char[0]);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // Blocking Bob by fingerprint must end the session after TLS with "Communication
        // unavailable".
        hub.mail.rules.set(PeerChannel.fingerprint(card), "Bob", "block");
        peer(tls, "{\"v\":1}");
        assertEquals("Disconnected · Communication unavailable", ended());

        hub.mail.rules.set(PeerChannel.fingerprint(card), "Bob", "normal");
        // Back to normal, Bob's frame with v 2 instead of 1 ends the session with the plain
        // "Session ended".
        peer(tls, "{\"v\":2}");
        assertEquals("Disconnected · Session ended", ended());
    }
}
