/*
 * Runs one authenticated peer session on its own thread. A transport opens streams, a TLS channel
 * is built under an 18-second deadline and the peer certificate is checked. After that the two
 * sides trade one JSON frame each per round until the generation counter moves on. Every step that
 * touches shared state compares the generation captured at start, so once close bumps it, anything
 * still running from the old session throws or returns quietly. Frames carry acks, one mail item,
 * profile and avatar changes, forwarding capsules and photo data, and advertised fields are resent
 * only when they change.
 */
package org.zennero.pilot;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/** Owns one peer link over Wi-Fi or Bluetooth and runs its sync loop; work from older generations is discarded. */
final class Links {
    /**
     * These are the keys of the transport map and also the preference flags that start checks to
     * see whether each transport is enabled.
     */
    static final String WIFI = "Wi-Fi", BT = "Bluetooth";
    final PeerHub hub;
    final boolean host;
    final String target;
    final Identity identity;
    final Mail mail;
    final SharedPreferences prefs;
    final ScheduledExecutorService timer;
    final WifiTransport wifi;
    final BluetoothTransport bluetooth;
    final Map<String, PeerTransport> transports = new HashMap<>();
    /**
     * These fields are volatile because the session thread writes them while other threads read
     * them without the lock.
     */
    volatile String status = "Disconnected", path = "", peerId = "";
    volatile String peerLabel = "", lastSync = "";
    /**
     * When set, this forces one sync round even if the sync preference is off; the loop clears it
     * as soon as it reads it.
     */
    volatile boolean manual = false;
    /**
     * Only close bumps this value. Every asynchronous task carries the value it started with and
     * compares it through current.
     */
    private int generation;
    /**
     * These hold the last values sent to the peer. Because they start as null, the first frame
     * always includes the profile name and forward key. offered holds the token of a capsule that
     * is waiting for the peer's custody reply.
     */
    private String advertisedName = null, advertisedBio = null, advertisedKey = null, offered = null;
    /**
     * This is the token returned by forwarding.receive. It is echoed once in the next frame's
     * custody field and then cleared.
     */
    private String receivedCapsule = null;
    /**
     * These are peer capabilities learned from its latest frame. headers turns on private sync,
     * avatar, bio and photo fields in the frames sent here.
     */
    private boolean richPeer = false, remoteFeed = true, socialKnown = false, headers = false;
    private String advertisedAvatar = null;
    private boolean remoteAccepts = false, remoteCapable = false;
    private PhotoExchange photos;
    private JSONObject photoReceipt;
    /**
     * These are the streams registered for the current generation, and close closes all of them.
     */
    private final List<Closeable> resources = new ArrayList<>();
    private FeedPreferences.Session privateSync;

    Links(PeerHub hub, boolean host, String target) {
        this.hub = hub; this.host = host; this.target = target;
        identity = hub.identity; mail = hub.mail; prefs = hub.prefs; timer = hub.timer;
        wifi = hub.wifi; bluetooth = hub.bluetooth;
        transports.put(WIFI, wifi); transports.put(BT, bluetooth);
    }

    synchronized boolean current(int value) { return value == generation; }

    /**
     * If the session has already moved on, the resource is closed at once. This stops a transport
     * that finishes opening after close from keeping its stream open.
     */
    synchronized void attach(int value, Closeable resource) throws IOException {
        if (!current(value)) { resource.close(); throw new IOException("Operation cancelled"); }
        resources.add(resource);
    }

    /**
     * Bumping the generation first makes every pending deadline and loop check fail. Close errors
     * are swallowed so that one failing stream does not leave the rest open.
     */
    synchronized void close(String value) { generation++;
        for (Closeable resource : resources) try { resource.close(); } catch (IOException ignored) {}
        resources.clear(); hub.ended(this, value); status = value; path = ""; peerId = ""; peerLabel = ""; manual = false; }

    /**
     * With the method's preference off, this only sets a settings hint. Otherwise the session runs
     * on a new thread tied to the current generation.
     */
    synchronized void start(String method, boolean listener, String destination) {
        if (!prefs.getBoolean(method, false)) { status = "Enable " + method + " in Settings"; return; }
        int value = generation; path = method; status = listener ? "Waiting for peer" : "Connecting";
        new Thread(() -> {
            try {
                X509Certificate own = identity.member();
                SSLContext context = identity.peerContext(); PeerTransport transport = transports.get(method);
                if (transport == null) throw new IOException("Unsupported transport");
                PeerTransport.Streams streams = transport.open(this, value, listener, destination);
                // The TLS handshake must finish within the deadline. Cancelling in the finally
                // block stops the timer whether the handshake succeeds or throws.
                ScheduledFuture<?> timeout = deadline(value);
                PeerChannel channel;
                try { channel = new PeerChannel(context, !listener, streams.input, streams.output); }
                finally { timeout.cancel(false); }
                X509Certificate peer = channel.peer();
                // The issuer returned here is reused every round by checkAllowed.
                String peerIssuer = identity.online.checkPeer(peer, channel.issuer());
                String peerDigest = PeerChannel.fingerprint(peer);
                String ownDigest = PeerChannel.fingerprint(own);
                // This is empty when no issuerOf entry is stored for our own fingerprint.
                String ownIssuer = identity.state.getString("issuerOf." + ownDigest, "");
                // This rejects a link to a device that presents our own certificate.
                if (peerDigest.equals(ownDigest)) throw new IOException("Same device identity");
                JSONObject pending = null; long lastWritten = 0, lastRead = 0;
                // This block holds the lock so that a close racing the handshake ends the session
                // before per-peer state is built for it.
                synchronized (this) {
                    if (!current(value)) return;
                    if (mail.rules.blocked(peerDigest)) throw new IOException("Communication unavailable");
                    photos = new PhotoExchange(mail, peerDigest);
                    privateSync = mail.rules.new Session(peerDigest, ownDigest);
                    hub.authenticated(this, peerDigest, Identity.label(peer));
                    // Peers not issued by the members certificate carry a handle label; keep the stored contact handle in step with it.
                    String peerName = Identity.label(peer);
                    if (!peer.getIssuerX500Principal().equals(identity.asset("members.cer").getSubjectX500Principal()) &&
                        peerName.matches("@[a-z][a-z0-9_]{2,23}")) mail.getWritableDatabase().execSQL("UPDATE contact_cards SET handle=? WHERE peer=? AND handle!=?",
                            new Object[] { peerName.substring(1), peerDigest, peerName.substring(1) });
                    hub.forwarding.remember(peerDigest, peer);
                    status = "Authenticated";
                }
                // Each round rechecks blocking, transport policy, certificate validity and online
                // allowance for both sides. Any failure ends the session through the catch below.
                while (current(value)) {
                    if (mail.rules.blocked(peerDigest)) throw new IOException("Communication unavailable");
                    hub.checkPolicy(method);
                    own.checkValidity(); peer.checkValidity(); identity.online.checkAllowed(peerDigest, peerIssuer); identity.online.checkAllowed(ownDigest, ownIssuer);
                    // manual is consumed here, which gives exactly one forced round. With sync
                    // off, no item is fetched, but the frame still carries acks and profile data.
                    // The last flag to mail.next is true only once the peer is known not to send
                    // post headers.
                    boolean wantsSync=prefs.getBoolean("sync",true)||manual; manual=false; if(richPeer)channel.richFrames(); JSONObject outbound = wantsSync?mail.next(peerDigest,richPeer,remoteFeed&&prefs.getBoolean("feed",true),!headers&&socialKnown):null;
                    // Each exchange gets the same 18-second deadline, so a stalled peer gets the
                    // session closed from the timer thread.
                    ScheduledFuture<?> readWindow = deadline(value);
                    try {
                        // pending is the receipt for the item just accepted, and it goes out as
                        // ack in the next frame written.
                        if (listener) { pending = receive(value, peerDigest, new JSONObject(channel.read()), method); channel.write(frame(pending, outbound,wantsSync).toString()); }
                        else { channel.write(frame(pending, outbound,wantsSync).toString()); pending = receive(value, peerDigest, new JSONObject(channel.read()), method); }
                    } finally { readWindow.cancel(false); }
                    // The channel counters are cumulative, so only the bytes moved since the last
                    // round are recorded.
                    mail.record(method, channel.sentBytes - lastWritten, channel.receivedBytes - lastRead);
                    lastWritten = channel.sentBytes; lastRead = channel.receivedBytes; hub.lastSync = DateFormat.getTimeInstance().format(new Date());
                    // Only the dialer paces the rounds. It waits 1.8 s when neither side moved an
                    // item and 120 ms while traffic flows, and the listener simply answers.
                    if (!listener) SystemClock.sleep(outbound == null && pending == null ? 1800 : 120);
                }
            } catch (Exception problem) {
                // Only a failure from the live generation closes the session, so an error raised
                // after close is dropped. An exception with no message shows its simple class name
                // after the separator.
                synchronized (this) { if (current(value)) close("Disconnected · " + (problem.getMessage() == null ? problem.getClass().getSimpleName() : problem.getMessage())); }
            }
        }, "Zennero-" + method).start();
    }

    /**
     * The caller cancels the returned future once its step completes. If the timer fires first, it
     * closes only the generation it was scheduled for.
     */
    ScheduledFuture<?> deadline(int value) { return timer.schedule(() -> {
        synchronized (this) { if (current(value)) close("Peer timed out"); }
    }, 18, TimeUnit.SECONDS); }

    private JSONObject frame(JSONObject receipt, JSONObject item, boolean wantsSync) throws Exception {
        if (mail.rules.blocked(peerId)) throw new IOException("Communication unavailable");
        // Feed is announced only when the local feed preference is on and the peer is either in
        // normal mode or sends headers.
        boolean feed = prefs.getBoolean("feed", true) && ("normal".equals(mail.rules.mode(peerId)) || headers);
        JSONObject out = new JSONObject().put("v", 1).put("postHeaders",1).put("socialV",1).put("feed", feed);
        if(headers){privateSync.write(out,wantsSync);String avatar=prefs.getString("avatar","");if(!avatar.equals(advertisedAvatar)){out.put("avatar",avatar);advertisedAvatar=avatar;}}
        // A capsule is offered only when all of these hold: this round syncs, none is awaiting
        // custody, the peer advertised a key, this side has a key, and no mail item shares the
        // frame. Its token stays in offered until the peer echoes it.
        Forwarding forwarding=hub.forwarding;String key=forwarding.enabled()?forwarding.publicKey():"";if(!key.equals(advertisedKey)){out.put("forwardKey",key);advertisedKey=key;}if(forwarding.willing(peerId))out.put("acceptCustody",true);if(receivedCapsule!=null){out.put("custody",receivedCapsule);receivedCapsule=null;}if(wantsSync&&offered==null&&remoteCapable&&!key.isEmpty()&&item==null){JSONObject capsule=forwarding.next(peerId,remoteAccepts);if(capsule!=null){offered=Forwarding.token(capsule);out.put("capsule",capsule);}}
        // Name and bio become empty while the profile is disabled, so turning the profile off
        // sends the empty value once as a change.
        String name = prefs.getBoolean("profileEnabled", false) ? prefs.getString("profileName", "") : "", bio = prefs.getBoolean("profileEnabled", false) ? prefs.getString("bio", "") : "";if(headers&&!bio.equals(advertisedBio)){out.put("bio",bio);advertisedBio=bio;}
        if (!name.equals(advertisedName)) { out.put("profile", name); advertisedName = name; }
        if (receipt != null) out.put("ack", receipt);
        if (item != null) out.put("item", item);
        // The photo receipt from the last received frame is sent once and then cleared.
        if(headers){photos.write(out,wantsSync,prefs.getBoolean("feed",true),remoteFeed);if(photoReceipt!=null){out.put("photoReceipt",photoReceipt);photoReceipt=null;}}
        return out;
    }

    /**
     * This method returns the receipt for an accepted item, or null when the frame has no item or
     * the item is skipped.
     */
    private synchronized JSONObject receive(int value, String peer, JSONObject message, String method) throws Exception {
        // A frame of any other version ends the session.
        if (!current(value) || message.getInt("v") != 1) throw new IOException("Session ended");
        if (mail.rules.blocked(peer)) throw new IOException("Communication unavailable");
        // This is reset on every frame, so a peer that stops sending postHeaders loses header
        // features from the next frame written.
        headers = message.optInt("postHeaders") == 1;
        if (headers) {
            privateSync.read(message);
            if (mail.rules.blocked(peer)) throw new IOException("Communication unavailable");
            if(message.has("avatar"))Avatars.receive(mail,peer,message.getString("avatar"));
            if (message.has("photoReceipt")) mail.confirm(peer, message.getJSONObject("photoReceipt"), method);
            photoReceipt = photos.read(message, prefs.getBoolean("feed", true));
        }
        // The capability is stored per peer only when first learned or when it changes. An empty
        // forwardKey marks the peer as not capable, and a custody echo that matches offered
        // confirms that capsule. The bio is passed through Names.text with 240 and written only
        // when it differs.
        boolean capability=message.optInt("socialV",0)>=1;if(!socialKnown||capability!=richPeer){prefs.edit().putBoolean("rich."+peer,capability).apply();richPeer=capability;socialKnown=true;}remoteFeed=message.optBoolean("feed",true);remoteAccepts=message.optBoolean("acceptCustody",false);if(message.has("forwardKey")){String key=message.getString("forwardKey");hub.forwarding.advertised(peer,key);remoteCapable=!key.isEmpty();}if(offered!=null&&offered.equals(message.optString("custody"))){hub.forwarding.accepted(peer,offered);offered=null;}if(message.has("capsule"))receivedCapsule=hub.forwarding.receive(peer,message.getJSONObject("capsule"));if(message.has("bio")){String bio=Names.text(message.getString("bio"),240);mail.getWritableDatabase().execSQL("UPDATE contact_cards SET bio=? WHERE peer=? AND bio!=?",new Object[]{bio,peer,bio});}if(message.has("profile"))mail.profile(peer,message.getString("profile"));
        if (message.has("ack")) mail.confirm(peer, message.getJSONObject("ack"), method);
        if (!message.has("item")) return null;
        JSONObject item = message.getJSONObject("item"); String kind = item.getString("kind");
        // With the feed off, only the message and observationMessage kinds are accepted. Any other
        // kind returns null, so no ack follows.
        if (!prefs.getBoolean("feed", true) && !kind.equals("message") && !kind.equals("observationMessage")) return null;
        // A photo body needs an earlier header acceptance when headers are on; otherwise it is
        // accepted only from a peer in normal mode.
        if ("photo".equals(kind) && (headers ? !photos.acceptBody(item.getString("id")) : !mail.rules.mode(peer).equals("normal"))) return null;
        return mail.accept(peer, item, method);
    }
}
