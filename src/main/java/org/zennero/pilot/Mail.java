/*
 * Stores messages and posts exchanged with peers in SQLite, with every body sealed by the locker
 * under a label built from peer, id, direction and kind; the same label is rebuilt to open it.
 * Outgoing items go through queue, are handed out one at a time by next, and become delivered when
 * confirm sees the receipt that accept returns on the far side. A running byte total kept by
 * triggers enforces a storage quota. The same database also holds peer labels, profile names and
 * per-path traffic counters. Every public step is synchronized on this instance, and
 * Names.nickname locks the same object.
 */
package org.zennero.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Mail extends SQLiteOpenHelper {
    /**
     * One day in milliseconds. Expiry checks allow up to this plus five minutes ahead of the
     * current time.
     */
    static final long TTL = 24 * 3_600_000L;
    final Context context;
    final SharedPreferences settings;
    final Locker locker = new Locker("zennero.mail.v1", false);
    final FeedPreferences rules = new FeedPreferences(this);

    Mail(Context context) {
        // Version 6 matches the last step in onUpgrade, so a fresh install and an upgraded one end
        // up with the same schema.
        super(context, "mail.db", null, 6);
        this.context = context.getApplicationContext();
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Decodes the stored identity "member" value as a certificate and returns its fingerprint.
     * Names.nickname uses it as the origin of local edits.
     */
    String localId() throws Exception {
        String member = context.getSharedPreferences("identity", Context.MODE_PRIVATE).getString("member", "");
        return PeerChannel.fingerprint(Identity.cert(new ByteArrayInputStream(Identity.decode(member))));
    }

    public void onCreate(SQLiteDatabase db) {
        // The key (peer,id,dir) lets one id appear once as outgoing and once as incoming for the
        // same peer. The delivery index covers the columns that next filters and sorts on.
        db.execSQL("CREATE TABLE mail(peer TEXT,id TEXT,dir TEXT,kind TEXT,body BLOB,digest TEXT,state TEXT,created INTEGER,expires INTEGER,confirmed INTEGER,path TEXT,PRIMARY KEY(peer,id,dir))");
        db.execSQL("CREATE INDEX delivery ON mail(peer,dir,state,created)");
        db.execSQL("CREATE TABLE peers(id TEXT PRIMARY KEY,label TEXT)");
        db.execSQL("CREATE TABLE usage(path TEXT PRIMARY KEY,tx INTEGER,rx INTEGER)");
        storageSchema(db);
        Forwarding.schema(db);
        Social.schema(db);
        FeedPreferences.schema(db);
        // Names.schema reads peers and profiles and alters pref_devices and ui_revision, so it has
        // to run after the schemas that create those tables.
        Names.schema(db);
    }

    private void storageSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mail_size(bytes INTEGER NOT NULL)");
        // Seeds the total from rows already present, so a database upgraded from version 1 counts
        // its old bodies. From then on the triggers adjust the total on each insert and delete.
        db.execSQL("INSERT INTO mail_size SELECT coalesce(sum(length(body)),0) FROM mail");
        db.execSQL("CREATE TRIGGER mail_grow AFTER INSERT ON mail BEGIN UPDATE mail_size SET bytes=bytes+length(NEW.body); END");
        db.execSQL("CREATE TRIGGER mail_shrink AFTER DELETE ON mail BEGIN UPDATE mail_size SET bytes=bytes-length(OLD.body); END");
        db.execSQL("CREATE TABLE profiles(peer TEXT PRIMARY KEY,name TEXT NOT NULL)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 database runs all five, while one at version 4 runs only
        // the FeedPreferences and Names schemas.
        if (oldVersion < 2) storageSchema(db);
        if (oldVersion < 3) Forwarding.schema(db);
        if (oldVersion < 4) Social.schema(db);
        if (oldVersion < 5) FeedPreferences.schema(db);
        if (oldVersion < 6) Names.schema(db);
    }

    void checkRoom(SQLiteDatabase db, int extra) throws IOException {
        // With the default of 16 MiB the quota is 16,777,216 bytes. Reaching the quota exactly is
        // allowed; only going past it throws.
        long quota = settings.getInt("mailMiB", 16) * 1024L * 1024L;
        try (Cursor c = db.rawQuery("SELECT bytes FROM mail_size", null)) {
            // mail_size always has exactly one row, because storageSchema inserts it.
            c.moveToFirst();
            if (c.getLong(0) + extra > quota) {
                throw new IOException("Mail storage limit reached. Increase it in Settings.");
            }
        }
    }

    synchronized Map<String, String> contacts() {
        Map<String, String> result = new LinkedHashMap<>();
        // contact_names is the view defined in Names.schema. The LinkedHashMap keeps the
        // display-then-peer order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT peer,display FROM contact_names ORDER BY display,peer", null)) {
            while (c.moveToNext()) result.put(c.getString(0), c.getString(1));
        }
        return result;
    }

    synchronized Map<String, String> recipients() {
        Map<String, String> result = contacts();
        // Removing through the key-set view drops the matching entries from the returned map.
        result.keySet().removeIf(rules::blocked);
        return result;
    }

    synchronized void profile(String id, String name) throws IOException {
        String visible = "";
        // A name that fails the rules is stored as an empty string, not rejected. The
        // contact_names view treats an empty name as absent.
        try { visible = Names.text(name, 48); } catch (IOException ignored) {}
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO profiles VALUES(?,?)", new Object[]{id, visible});
    }

    synchronized void peer(String id, String label) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO peers VALUES(?,?)", new Object[]{id, label});
    }

    static String sha(byte[] value) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value), Base64.NO_WRAP);
    }

    static String digest(String id, String kind, long expires, String body) throws Exception {
        // Both sender and receiver hash the same newline-joined fields. accept rejects any message
        // whose sent digest differs.
        return sha((id + "\n" + kind + "\n" + expires + "\n" + body).getBytes("UTF-8"));
    }

    static void valid(String kind, String body) throws Exception {
        // The limit counts UTF-8 bytes, not characters. For example, 600 three-byte characters
        // make exactly 1800 bytes and pass.
        if ((!"message".equals(kind) && !"post".equals(kind)) || body.trim().isEmpty() || body.getBytes("UTF-8").length > 1800) {
            throw new IOException("Enter 1–1800 bytes of text");
        }
    }

    synchronized JSONObject queue(String peer, String kind, String body) throws Exception {
        if (rules.blocked(peer)) {
            throw new IOException("Unblock this member before contacting them.");
        }
        Social.validate(kind, body);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM peers WHERE id=?", new String[]{peer})) {
            // Only peers already recorded through peer() can receive queued mail.
            if (!c.moveToFirst()) throw new IOException("Connect to an invited peer first");
        }
        long created = System.currentTimeMillis();
        // Clamps the setting to 1–24 hours: 48 becomes 24 and 0 becomes 1, so expires is never
        // more than TTL past created.
        long stored = Math.max(1, Math.min(24, settings.getInt("ttlHours", 24)));
        long expires = created + stored * 3_600_000L;
        String id = UUID.randomUUID().toString();
        byte[] sealed = locker.seal(peer + id + "out" + kind, body.getBytes("UTF-8"));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The room check runs inside the transaction so that the size it reads and the row it
            // adds commit together.
            checkRoom(db, sealed.length);
            // confirmed stays 0 and path stays empty until confirm records a delivery.
            db.execSQL("INSERT INTO mail VALUES(?,?,?,?,?,?,?,?,?,0,'')",
                    new Object[]{peer, id, "out", kind, sealed, digest(id, kind, expires, body), "queued", created, expires});
            // Indexing in the same transaction means the index entry and the mail row commit or
            // roll back together.
            Social.index(db, peer, id, "out", kind, body);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new JSONObject().put("id", id).put("kind", kind).put("body", body).put("expires", expires)
                .put("digest", digest(id, kind, expires, body));
    }

    synchronized JSONObject next(String peer, boolean personal, boolean communities, boolean media) throws Exception {
        if (rules.blocked(peer)) return null;
        // message is always included, post needs communities, and observationMessage needs
        // personal. observationPost, reaction and comment need both flags, and photo needs all
        // three. For example, personal=true with communities=false gives
        // 'message','observationMessage'.
        String kinds = "'message'" + (communities ? ",'post'" : "")
                + (personal ? ",'observationMessage'"
                + (personal && communities ? ",'observationPost','reaction','comment'" + (media ? ",'photo'" : "") : "") : "");
        // Returns the oldest unexpired queued item, skipping any that has an '@mailbox' capsule
        // whose token ends in its id. The upper expiry bound holds back rows stamped too far
        // ahead; history labels those "waiting for device clock".
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,kind,body,digest,expires FROM mail WHERE peer=? AND kind IN (" + kinds + ") AND dir='out' AND state='queued' AND expires>? AND expires<=? AND NOT EXISTS(SELECT 1 FROM capsules WHERE courier='@mailbox' AND token LIKE 'item.%.'||mail.id) ORDER BY created,id LIMIT 1",
                new String[]{peer, System.currentTimeMillis() + "", (System.currentTimeMillis() + TTL + 5 * 60_000) + ""})) {
            if (!c.moveToFirst()) return null;
            String id = c.getString(0), kind = c.getString(1);
            String body = new String(locker.open(peer + id + "out" + kind, c.getBlob(2)), "UTF-8");
            return new JSONObject().put("id", id).put("kind", kind).put("body", body).put("digest", c.getString(3)).put("expires", c.getLong(4));
        }
    }

    synchronized JSONObject accept(String peer, JSONObject message, String path) throws Exception {
        // Checks run before any write: blocking and media wishes first, then path, content, id
        // form and expiry window, and finally the digest.
        String id = message.getString("id"), kind = message.getString("kind"), body = message.getString("body");
        if (rules.blocked(peer) || ("photo".equals(kind) && !rules.wantsMedia(peer, id))) {
            throw new IOException("Communication unavailable");
        }
        long expires = message.getLong("expires"), now = System.currentTimeMillis();
        // Kinds that Social.ordinary does not accept are taken only over a Wi-Fi or Bluetooth
        // path.
        if (!Social.ordinary(kind) && !"Wi-Fi".equals(path) && !"Bluetooth".equals(path)) {
            throw new IOException("Direct connection required");
        }
        Social.validate(kind, body);
        // The id must survive a UUID round trip unchanged, so an uppercase id fails because
        // UUID.toString returns lowercase.
        if (!id.equals(UUID.fromString(id).toString()) || expires <= now || expires > now + TTL + 5 * 60_000) {
            throw new IOException("Expired or invalid message");
        }
        String digest = digest(id, kind, expires, body);
        if (!digest.equals(message.getString("digest"))) throw new IOException("Message digest mismatch");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("SELECT digest,confirmed,state FROM mail WHERE peer=? AND id=? AND dir='in'",
                    new String[]{peer, id})) {
                // A new id is stored as received, with confirmed set to the arrival time.
                if (!c.moveToFirst()) {
                    byte[] sealed = locker.seal(peer + id + "in" + kind, body.getBytes("UTF-8"));
                    checkRoom(db, sealed.length);
                    db.execSQL("INSERT INTO mail VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{peer, id, "in", kind, sealed, digest, "received", now, expires, now, path});
                    Social.index(db, peer, id, "in", kind, body);
                } else if (!digest.equals(c.getString(0))) {
                    throw new IOException("Message ID conflict");
                } else if ("offered".equals(c.getString(2))) {
                    if (!"photo".equals(kind) || !rules.wantsMedia(peer, id)) throw new IOException("Photo not requested");
                    byte[] held = locker.seal(peer + id + "in" + kind, body.getBytes("UTF-8"));
                    checkRoom(db, held.length - 96);
                    db.execSQL("UPDATE mail SET body=?,state='received',confirmed=?,path=? WHERE peer=? AND id=? AND dir='in'",
                            new Object[]{held, now, path, peer, id});
                } else {
                    // A repeated delivery changes nothing and returns the original time, so the
                    // sender gets the same receipt each time.
                    now = c.getLong(1);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new JSONObject().put("id", id).put("digest", digest).put("at", now);
    }

    synchronized void confirm(String peer, JSONObject receipt, String path) throws Exception {
        // Only a queued outgoing row whose id and digest both match changes. A receipt for an
        // unknown or already delivered item does nothing.
        getWritableDatabase().execSQL("UPDATE mail SET state='delivered',confirmed=?,path=? WHERE peer=? AND id=? AND digest=? AND dir='out' AND state='queued'",
                new Object[]{System.currentTimeMillis(), path, peer, receipt.getString("id"), receipt.getString("digest")});
    }

    synchronized int count(String condition) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT count(*) FROM mail WHERE " + condition, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    synchronized String history(boolean posts) throws Exception {
        StringBuilder result = new StringBuilder();
        // The inner join leaves out mail from peers with no row in peers. The limit of 30 applies
        // before the filtering below, so fewer entries may come back.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT m.peer,m.id,m.dir,m.kind,m.body,m.state,m.confirmed,m.path,p.label,m.expires,pr.name FROM mail m JOIN peers p ON p.id=m.peer LEFT JOIN profiles pr ON pr.peer=m.peer "
                + (posts ? "WHERE m.kind='post' " : "") + "ORDER BY m.created DESC,m.id LIMIT 30", null)) {
            while (c.moveToNext()) {
                String direction = c.getString(2), kind = c.getString(3), state = c.getString(5);
                if (state.equals("offered")) continue;
                // Incoming items from blocked peers are hidden. In the posts view, incoming items
                // from peers whose mode is not "normal" are hidden too.
                if (direction.equals("in") && (rules.blocked(c.getString(0))
                        || (posts && !rules.mode(c.getString(0)).equals("normal")))) continue;
                // These labels only affect the text shown; the stored state stays queued.
                if (state.equals("queued") && c.getLong(9) <= System.currentTimeMillis()) state = "expired";
                if (state.equals("queued") && c.getLong(9) > System.currentTimeMillis() + TTL + 5 * 60_000) {
                    state = "waiting for device clock";
                }
                String body = new String(locker.open(c.getString(0) + c.getString(1) + direction + kind,
                        c.getBlob(4)), "UTF-8");
                if (!c.isNull(10) && !c.getString(10).isEmpty()) result.append(c.getString(10)).append(" · ");
                result.append(direction.equals("out") ? "To " : "From ").append(c.getString(8)).append(" · ")
                        .append(kind).append(" · ").append(state);
                // A confirmed time above zero adds the path and the local time of receipt or
                // delivery.
                if (c.getLong(6) > 0) {
                    result.append(" · ").append(c.getString(7)).append(" · ")
                            .append(DateFormat.getTimeInstance().format(new Date(c.getLong(6))));
                }
                result.append("\n").append(body).append("\n\n");
            }
        }
        // Trimming removes the blank lines after the last entry.
        return result.toString().trim();
    }

    synchronized void record(String path, long upload, long download) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Creates a zero row on first use of a path, so the update always has a row to add to.
            db.execSQL("INSERT OR IGNORE INTO usage VALUES(?,0,0)", new Object[]{path});
            db.execSQL("UPDATE usage SET tx=tx+?,rx=rx+? WHERE path=?",
                    new Object[]{upload, download, path});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized long[] usage(String path) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT tx,rx FROM usage WHERE path=?", new String[]{path})) {
            // A path with no recorded traffic reports {0, 0}.
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : new long[]{0, 0};
        }
    }
}
