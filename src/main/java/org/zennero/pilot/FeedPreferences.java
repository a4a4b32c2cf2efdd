/*
 * Stores a mode for each member in feed_rules and replicates those rules to other devices linked
 * with a shared code, carried inside ordinary messages. set records a local change with the next
 * clock, and merge applies local and received changes under a last-writer-wins rule, so linked
 * devices converge. Each Session pairs with a pref_devices row: cursor() loads its sealed token
 * and acknowledged position, write() adds a proof and up to four unsent rules to an outgoing
 * message, and read() checks the peer's proof, applies its batch and records acknowledgements.
 * Session methods and set all lock on mail.
 */
package org.zennero.pilot;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Synced feed visibility rules; expanded media is local presentation state.
final class FeedPreferences {
    /**
     * MODES, LABELS and HELP are parallel arrays: index(mode) gives the position shared by a
     * mode's label and help text, or -1 for an unknown mode, which merge rejects.
     */
    static final String[] MODES = {"normal", "minimize", "mute", "unfollow", "block"};
    static final String[] LABELS = {"Show posts normally", "Minimize posts", "Mute posts", "Unfollow", "Block"};
    static final String[] HELP = {
        "Show this member\u2019s posts in Home.", "Keep their posts in place with the content folded.",
        "Hide their posts in Home while continuing to follow them.",
        "Stop following their posts. You can still message each other.",
        "Hide their posts and stop direct and forwarded contact."};
    /**
     * Columns are read by position, so the query in rules() must select peer, display name and
     * mode in that order.
     */
    static final class Rule { String peer, name, mode; Rule(Cursor c) { peer = c.getString(0); name = c.getString(1); mode = c.getString(2); } }
    /**
     * Sync state for one linked device: sent is the highest rule seq in the last outgoing batch,
     * and ack is the ruleEnd of the last batch applied from the peer, echoed back as ruleAck.
     */
    final class Session {
        final String peer, owner;
        String token = "", proof = "", expected = "";
        byte[] lastToken;
        long sent, ack;
        boolean nickCapable, verified;
        Names.Sync nick = new Names.Sync();
        Session(String p, String o) { peer = p; owner = o; }
        /**
         * The hash covers the direction as well as the token, so the proof this side sends,
         * proof(owner, peer), differs from the one it expects back, proof(peer, owner), and an
         * echo of our own proof does not match.
         */
        String proof(String from, String to) throws Exception {
            return Mail.sha(("Zennero private feed link v1\n" + from + "\n" + to + "\n" + token).getBytes(StandardCharsets.UTF_8));
        }
        long cursor() throws Exception {
            try (Cursor c = mail.getReadableDatabase().rawQuery(
                    "SELECT token,until,cursor FROM pref_devices WHERE peer=?", new String[]{peer})) {
                // A missing row, or a pending link whose until deadline has passed, means no
                // usable link; until=0 marks a confirmed link with no deadline.
                if (!c.moveToFirst() || (c.getLong(1) != 0 && c.getLong(1) < System.currentTimeMillis())) {
                    lastToken = null; verified = false; return -1;
                }
                byte[] sealed = c.getBlob(0);
                // Comparing the sealed blob avoids reopening the token on every call; a new blob,
                // from relinking, resets the proofs and all sync progress so nothing carries over
                // from the old link.
                if (!Arrays.equals(sealed, lastToken)) {
                    token = new String(mail.locker.open("feed-link/" + peer, sealed), StandardCharsets.US_ASCII);
                    proof = proof(owner, peer); expected = proof(peer, owner); lastToken = sealed;
                    verified = false; sent = ack = 0; nick = new Names.Sync();
                }
                // The cursor column is the highest feed_rules seq the peer has acknowledged, 0 for
                // a fresh link.
                return c.getLong(2);
            }
        }
        void write(JSONObject m, boolean rules) throws Exception {
            synchronized (mail) {
                long c = cursor(); if (c < 0) return;
                // The proof is sent even before verification so the other side can confirm the
                // link; everything below needs a verified peer.
                m.put("deviceProof", proof).put("nickV", 1);
                if (!verified) return;
                if (nickCapable) nick.write(mail.getReadableDatabase(), peer, m, rules);
                if (ack > 0) m.put("ruleAck", ack);
                if (!rules) return;
                JSONArray batch = new JSONArray();
                // Sends at most four rules past the acknowledged cursor, in seq order: with cursor
                // 7 and rules at seq 8, 9, 12, 15 and 20, the batch holds 8 to 15 and sent becomes
                // 15. Until the peer acks 15, the same batch is rebuilt from the unchanged cursor.
                try (Cursor r = mail.getReadableDatabase().rawQuery(
                        "SELECT seq,peer,label,mode,clock,origin FROM feed_rules WHERE seq>? ORDER BY seq LIMIT 4",
                        new String[]{Long.toString(c)})) {
                    while (r.moveToNext()) { batch.put(new JSONArray().put(r.getString(1)).put(r.getString(2)).put(r.getString(3))
                            .put(r.getLong(4)).put(r.getString(5))); sent = r.getLong(0); }
                }
                if (batch.length() > 0) m.put("rules", batch).put("ruleEnd", sent);
            }
        }
        void read(JSONObject m) throws Exception {
            synchronized (mail) {
                long c = cursor(); if (c < 0) return;
                verified = MessageDigest.isEqual(
                        expected.getBytes(StandardCharsets.US_ASCII), m.optString("deviceProof").getBytes(StandardCharsets.US_ASCII));
                // A failed check drops ack and nickname sync state, so nothing is acknowledged to
                // an unproven sender.
                if (!verified) { ack = 0; nick = new Names.Sync(); return; }
                nickCapable = m.optInt("nickV") == 1;
                SQLiteDatabase db = mail.getWritableDatabase(); db.beginTransaction();
                try {
                    long acked = m.optLong("ruleAck", 0);
                    // The cursor advances only when ruleAck equals the seq this side last sent, so
                    // a stale ack cannot skip rules; otherwise 0 is used, which leaves the cursor
                    // alone. Either way a valid proof sets until=0, turning a pending link into a
                    // confirmed one.
                    db.execSQL("UPDATE pref_devices SET until=0,cursor=max(cursor,?) WHERE peer=? AND (until!=0 OR cursor<?)",
                            new Object[]{acked == sent ? acked : 0, peer, acked == sent ? acked : 0});
                    JSONArray batch = m.optJSONArray("rules");
                    if (batch != null) {
                        // Batches larger than the sender's four-rule limit or without a positive
                        // ruleEnd throw, which rolls back the whole transaction, including the
                        // cursor update.
                        if (batch.length() > 4 || m.getLong("ruleEnd") < 1) throw new IOException("Invalid preference batch");
                        for (int i = 0; i < batch.length(); i++) { JSONArray r = batch.getJSONArray(i);
                            merge(db, r.getString(0), r.getString(1), r.getString(2), r.getLong(3), r.getString(4)); }
                    }
                    if (nickCapable) nick.read(db, peer, m);
                    db.setTransactionSuccessful();
                    // ack is set only after the transaction is marked successful, so a batch that
                    // failed to merge is not acknowledged and the peer sends it again.
                    if (batch != null) ack = m.getLong("ruleEnd");
                } finally { db.endTransaction(); }
            }
        }
    }
    /**
     * expanded holds peer/post keys for posts the user unfolded; it lives only in memory and is
     * cleared for a peer whenever that peer's rule changes.
     */
    final Mail mail; final Set<String> expanded = ConcurrentHashMap.newKeySet();
    FeedPreferences(Mail mail) { this.mail = mail; }

    /**
     * Tables mail, ui_revision and mail_size must already exist, since the index and triggers
     * refer to them; each merge fires rev_rules because INSERT OR REPLACE inserts a row.
     */
    static void schema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE feed_rules(seq INTEGER PRIMARY KEY AUTOINCREMENT,peer TEXT NOT NULL UNIQUE,mode TEXT NOT NULL,clock INTEGER NOT NULL,origin TEXT NOT NULL,label TEXT NOT NULL)");
        db.execSQL("CREATE INDEX feed_clock ON feed_rules(clock)");
        db.execSQL("CREATE TABLE pref_devices(peer TEXT PRIMARY KEY,token BLOB NOT NULL,until INTEGER NOT NULL,cursor INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE avatars(peer TEXT PRIMARY KEY,jpeg BLOB NOT NULL)");
        db.execSQL("CREATE INDEX photo_offers ON mail(peer,dir,kind,state,expires)");
        db.execSQL("CREATE TRIGGER rev_rules AFTER INSERT ON feed_rules BEGIN UPDATE ui_revision SET n=n+1; END");
        db.execSQL("CREATE TRIGGER rev_avatar AFTER INSERT ON avatars BEGIN UPDATE ui_revision SET n=n+1; END");
        db.execSQL("CREATE TRIGGER rev_avatar_remove AFTER DELETE ON avatars BEGIN UPDATE ui_revision SET n=n+1; END");
        db.execSQL("CREATE TRIGGER mail_resize AFTER UPDATE OF body ON mail BEGIN UPDATE mail_size SET bytes=bytes+length(NEW.body)-length(OLD.body); END");
    }
    /**
     * A peer without a row counts as normal.
     */
    String mode(String peer) { try (Cursor c = mail.getReadableDatabase().rawQuery("SELECT mode FROM feed_rules WHERE peer=?", new String[]{peer})) { return c.moveToFirst() ? c.getString(0) : "normal"; } }
    boolean blocked(String peer) { return "block".equals(mode(peer)); }
    String self() throws Exception { return mail.localId(); }
    static int index(String mode) { return Arrays.asList(MODES).indexOf(mode); }
    void set(String peer, String label, String mode) throws Exception {
        synchronized (mail) { SQLiteDatabase db = mail.getWritableDatabase(); db.beginTransaction(); try {
            // The new clock is one past the largest stored clock, local or received, so a local
            // change outranks every rule already held; an empty table gives 1.
            long clock = DatabaseUtils.longForQuery(db, "SELECT coalesce(max(clock),0)+1 FROM feed_rules", null);
            merge(db, peer, label.length() > 64 ? label.substring(0, 64) : label, mode, clock, self()); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
    }
    void merge(SQLiteDatabase db, String peer, String label, String mode, long clock, String origin) throws Exception {
        // Received rules pass through the same checks: 64-hex peer and origin, a known mode, a
        // clock from 1 to 2^55, and a label of at most 64 chars.
        if (!peer.matches("[0-9a-f]{64}") || !origin.matches("[0-9a-f]{64}") || index(mode) < 0 || clock < 1
                || clock > (1L << 55) || label.length() > 64) throw new IOException("Invalid preference update");
        try (Cursor c = db.rawQuery("SELECT clock,origin FROM feed_rules WHERE peer=?", new String[]{peer})) {
            // Higher clock wins, and origin compared as a string breaks ties: an incoming clock 5
            // loses to a stored clock 6, and to a stored clock 5 whose origin sorts equal or
            // higher. An identical resent rule is therefore ignored.
            if (c.moveToFirst() && (clock < c.getLong(0) || (clock == c.getLong(0) && origin.compareTo(c.getString(1)) <= 0))) return;
        }
        // Since peer is UNIQUE, REPLACE drops the old row and inserts one with a fresh seq, which
        // lies past every device's cursor, so the change is passed on to each linked device.
        db.execSQL("INSERT OR REPLACE INTO feed_rules(peer,label,mode,clock,origin) VALUES(?,?,?,?,?)",
                new Object[]{peer, label, mode, clock, origin});
        expanded.removeIf(key -> key.startsWith(peer + "/"));
        // Blocking also cancels queued outgoing mail to the peer, drops capsules from or to it,
        // clears it as courier on capsules neither deposited nor held, and removes any device link
        // with it.
        if ("block".equals(mode)) {
            db.execSQL("UPDATE mail SET state='cancelled' WHERE peer=? AND dir='out' AND state='queued'", new Object[]{peer});
            db.delete("capsules", "src=? OR dst=?", new String[]{peer, peer});
            db.execSQL("UPDATE capsules SET courier='' WHERE courier=? AND deposited=0 AND held=0", new Object[]{peer});
            db.delete("pref_devices", "peer=?", new String[]{peer});
        }
    }
    /**
     * Normal always shows media and block never does; the other modes show it only for posts the
     * user expanded.
     */
    boolean wantsMedia(String peer, String post) { String mode = mode(peer); return mode.equals("normal") || (!mode.equals("block") && expanded.contains(peer + "/" + post)); }
    List<Rule> rules() { ArrayList<Rule> out = new ArrayList<>();
        // Lists only non-normal rules, preferring the contact's display name over the stored label
        // and ordering by that name, then peer id.
        try (Cursor c = mail.getReadableDatabase().rawQuery("SELECT r.peer,coalesce(pr.display,r.label),r.mode FROM feed_rules r LEFT JOIN peers p ON p.id=r.peer LEFT JOIN contact_names pr ON pr.peer=r.peer WHERE r.mode!='normal' ORDER BY 2,r.peer", null)) {
            while (c.moveToNext()) out.add(new Rule(c)); } return out; }
    /**
     * 10 random bytes give the 20 hex characters that link() accepts on the other device.
     */
    String newCode() { byte[] b = new byte[10]; new SecureRandom().nextBytes(b); return FriendInvites.hex(b); }
    void link(String peer, String code) throws Exception {
        // Spaces and dashes are dropped and case is folded, so a code typed with grouping or in
        // lower case still passes.
        String clean = code.replace(" ", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
        if (!peer.matches("[0-9a-f]{64}") || !clean.matches("[0-9A-F]{20}") || blocked(peer))
            throw new IOException("Enter the 20-character code shown on your other device.");
        // Stores the sealed code with a deadline 600000 ms (ten minutes) ahead and cursor 0;
        // replacing a row changes the blob, so the Session restarts sync from the first rule.
        mail.getWritableDatabase().execSQL("INSERT OR REPLACE INTO pref_devices(peer,token,until,cursor) VALUES(?,?,?,0)",
                new Object[]{peer, mail.locker.seal("feed-link/" + peer, clean.getBytes(StandardCharsets.US_ASCII)),
                        System.currentTimeMillis() + 600000});
    }
    void unlink(String peer) { mail.getWritableDatabase().delete("pref_devices", "peer=?", new String[]{peer}); }
    String deviceState(String peer) {
        try (Cursor c = mail.getReadableDatabase().rawQuery("SELECT until FROM pref_devices WHERE peer=?", new String[]{peer})) {
            if (!c.moveToFirst()) return ""; long until = c.getLong(0);
            // until 0 means the peer proved the code, a future deadline means waiting for that
            // proof, and a past one means the code lapsed, which cursor() treats as no link.
            return until == 0 ? "Linked" : until > System.currentTimeMillis() ? "Awaiting code" : "Code expired"; }
    }
}
