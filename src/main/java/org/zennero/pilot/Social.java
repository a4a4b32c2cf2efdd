/*
 * Stores and reads the app's social features in SQLite: feed and chat entries, bookmarks, replies,
 * reactions, named friend groups, and photo preparation. Incoming and outgoing items pass through
 * validate and, for comments and reactions, index, which links them to their parent in the replies
 * table. entries and discussion then read that table back and open each stored body through
 * mail.locker with a label built from the row's identifying fields. Triggers created in schema
 * bump a single counter whenever mail, saved, peers or profiles change, and revision exposes that
 * counter so the interface can tell when to reload.
 */
package org.zennero.pilot;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Social {
    /**
     * Hard cap on decoded JPEG size, shared by validate when accepting a photo and by photo when
     * shrinking one to fit.
     */
    static final int PHOTO_BYTES = 64 * 1024;
    /**
     * Spliced directly into SQL as the list inside IN (...), so the kinds keep their single
     * quotes.
     */
    static final String FEED = "'post','photo','observationPost'";
    final Mail mail;

    /**
     * The index and triggers name mail, peers and profiles, so those tables must already exist
     * when this runs or SQLite rejects the statements.
     */
    static void schema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE saved(peer TEXT,id TEXT,dir TEXT,PRIMARY KEY(peer,id,dir))");
        db.execSQL("CREATE TABLE circles(id TEXT PRIMARY KEY,name BLOB NOT NULL)");
        db.execSQL("CREATE TABLE circle_peers(circle TEXT,peer TEXT,PRIMARY KEY(circle,peer))");
        db.execSQL("CREATE TABLE replies(peer TEXT,id TEXT,dir TEXT,parent TEXT,parentDir TEXT,PRIMARY KEY(peer,id,dir))");
        db.execSQL("CREATE INDEX replies_parent ON replies(peer,parent,parentDir)");
        db.execSQL("CREATE INDEX mail_timeline ON mail(kind,created,id)");
        db.execSQL("CREATE TABLE ui_revision(n INTEGER NOT NULL)");
        // A single row is kept; revision reads the first row, and the triggers add one to it on
        // every insert, update or delete in the four watched tables.
        db.execSQL("INSERT INTO ui_revision VALUES(0)");
        for (String table : new String[]{"mail", "saved", "peers", "profiles"})
            for (String op : new String[]{"INSERT", "UPDATE", "DELETE"})
                db.execSQL("CREATE TRIGGER rev_" + table + "_" + op + " AFTER " + op + " ON " + table
                        + " BEGIN UPDATE ui_revision SET n=n+1; END");
    }
    static boolean ordinary(String k) { return k.equals("message") || k.equals("post"); }

    /**
     * Length is capped before any JSON parsing: 91500 characters for a photo, enough for a base64
     * body of up to PHOTO_BYTES, and 2050 for every other non-ordinary kind.
     */
    static void validate(String k, String s) throws Exception {
        if (ordinary(k)) { Mail.valid(k, s); return; }
        if (s.length() > (k.equals("photo") ? 91500 : 2050)) throw new IOException("Item is too large");
        JSONObject o = new JSONObject(s);
        if (k.equals("photo")) {
            if (o.length() != 2 || !(o.get("caption") instanceof String) || !(o.get("jpeg") instanceof String)
                    || o.getString("caption").length() > 900) throw new IOException("Shorten the photo caption");
            // The decoded bytes must be 1 to 65536 long. A decode with only bounds set then checks
            // the real format and size; if the bytes are not a decodable image, outMimeType stays
            // null and the item is rejected.
            byte[] b = Base64.decode(o.getString("jpeg"), Base64.NO_WRAP);
            if (b.length == 0 || b.length > PHOTO_BYTES) throw new IOException("Photo exceeds the transfer limit");
            BitmapFactory.Options p = new BitmapFactory.Options(); p.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(b, 0, b.length, p);
            if (!"image/jpeg".equals(p.outMimeType) || p.outWidth < 1 || p.outHeight < 1
                    || p.outWidth > 1280 || p.outHeight > 1280) throw new IOException("Invalid photo dimensions");
            return;
        }
        if (k.equals("observationPost") || k.equals("observationMessage")) {
            // An observation must have one or two keys, and every key must be title or summary
            // with a string value; title and summary together must not be blank.
            if (o.length() > 2 || (!o.has("title") && !o.has("summary"))) throw new IOException("Invalid shared observation");
            for (Iterator<String> i = o.keys(); i.hasNext();) {
                String key = i.next();
                if (!key.equals("title") && !key.equals("summary")
                        || !(o.get(key) instanceof String)) throw new IOException("Invalid shared field");
            }
            if ((o.optString("title") + o.optString("summary")).trim().isEmpty())
                throw new IOException("Select a field with text");
            return;
        }
        if (!k.equals("reaction") && !k.equals("comment")) throw new IOException("Unsupported item");
        // The parent must already be a canonical UUID: fromString followed by toString gives
        // lowercase hyphenated text, so an uppercase id fails the equality test. A missing parent
        // or own key makes get throw, which also rejects the item.
        String id = o.getString("parent");
        if (!UUID.fromString(id).toString().equals(id) || !(o.get("own") instanceof Boolean))
            throw new IOException("Invalid discussion reference");
        if (k.equals("comment")) Mail.valid("message", o.getString("text"));
        else if (!(o.get("liked") instanceof Boolean))
            throw new IOException("Invalid reaction");
    }

    /**
     * own is from the sender's point of view. An incoming reply (dir "in") with own=true targets
     * the peer's own post, which on this side is "in": true==false, so "in". An incoming reply
     * with own=false targets our post: false==false, so "out". INSERT OR IGNORE makes replaying
     * the same item a no-op.
     */
    static void index(SQLiteDatabase db, String peer, String id, String dir, String k, String s) throws Exception {
        if (!k.equals("comment") && !k.equals("reaction")) return;
        JSONObject o = new JSONObject(s); boolean own = o.getBoolean("own");
        db.execSQL("INSERT OR IGNORE INTO replies VALUES(?,?,?,?,?)", new Object[]{peer, id, dir,
                o.getString("parent"), own == dir.equals("out") ? "out" : "in"});
    }

    Social(Mail base) { mail = base; }
    long revision() { return DatabaseUtils.longForQuery(mail.getReadableDatabase(), "SELECT n FROM ui_revision", null); }

    static final class Entry {
        String peer, id, dir, kind, body, state, rule, name, path; long created, expires; boolean collapsed, saved;
        /**
         * Matches the strings held in mail.rules.expanded, which decides whether a filtered entry
         * starts collapsed.
         */
        String key() { return peer + "/" + id; }
        boolean mine() { return "out".equals(dir); }
        /**
         * Gives copyable text: the caption for photos, and title and summary on separate lines for
         * observations.
         */
        String copy() throws Exception {
            if (kind.equals("photo")) return new JSONObject(body).optString("caption");
            if (kind.startsWith("observation")) { JSONObject o = new JSONObject(body);
                return (o.optString("title") + "\n" + o.optString("summary")).trim(); }
            return body;
        }
    }

    List<Entry> entries(String tab, String peer, int page) throws Exception {
        // Chat shows one peer's direct kinds. Saved shows any bookmarked feed item unless its
        // sender is blocked. The main feed shows only senders whose rule is normal or minimize.
        // Outgoing items always pass the rule filter.
        String where = tab.equals("chat") ? "m.peer=? AND m.kind IN ('message','observationMessage')"
                : "m.kind IN (" + FEED + ")" + (tab.equals("saved") ? " AND s.id IS NOT NULL" : "");
        if (!tab.equals("chat")) where += tab.equals("saved")
                ? " AND (m.dir='out' OR coalesce(f.mode,'normal')!='block')"
                : " AND (m.dir='out' OR coalesce(f.mode,'normal') IN ('normal','minimize'))";
        // Nine rows are fetched but pages advance by eight, so the ninth row only shows that
        // another page exists. Page 2, for example, reads rows 17 to 25 (offset 16).
        String query = "SELECT m.peer,m.id,m.dir,m.kind,m.rowid,m.state,m.created,m.expires,m.path,pr.display,s.id,"
                + "coalesce(f.mode,'normal') FROM mail m JOIN peers p ON p.id=m.peer JOIN contact_names pr ON pr.peer=m.peer "
                + "LEFT JOIN feed_rules f ON f.peer=m.peer "
                + "LEFT JOIN saved s ON s.peer=m.peer AND s.id=m.id AND s.dir=m.dir WHERE " + where
                + (tab.equals("chat") ? " ORDER BY m.rowid DESC" : " ORDER BY m.created DESC,m.id DESC")
                + " LIMIT 9 OFFSET " + page * 8;
        ArrayList<Entry> out = new ArrayList<>();
        try (Cursor c = mail.getReadableDatabase().rawQuery(query, tab.equals("chat") ? new String[]{peer} : null)) {
            while (c.moveToNext()) {
                Entry e = new Entry();
                e.peer = c.getString(0); e.id = c.getString(1); e.dir = c.getString(2); e.kind = c.getString(3);
                e.state = c.getString(5); e.created = c.getLong(6); e.path = c.getString(8);
                e.name = c.getString(9); e.saved = !c.isNull(10);
                // Queued items get a derived state. If expires is now or earlier, the state is
                // expired. If expires is more than one day plus five minutes ahead, for example
                // now + 86,700,001 ms, the state is "waiting for device clock".
                if (e.state.equals("queued") && c.getLong(7) <= System.currentTimeMillis()) e.state = "expired";
                else if (e.state.equals("queued") && c.getLong(7) > System.currentTimeMillis() + Mail.TTL + 300_000L)
                    e.state = "waiting for device clock";
                e.rule = c.getString(11); e.expires = c.getLong(7);
                // Incoming feed items whose rule is not normal start collapsed unless the user has
                // expanded that key.
                e.collapsed = !tab.equals("chat") && !e.mine() && !"normal".equals(e.rule)
                        && !mail.rules.expanded.contains(e.key());
                // Bodies are opened only for entries that are shown in full, are not offered, and
                // fall within the first eight. If the mail row vanished between the two queries,
                // continue skips the entry entirely.
                if (!e.collapsed && !e.state.equals("offered") && out.size() < 8) {
                    try (Cursor b = mail.getReadableDatabase()
                            .rawQuery("SELECT body FROM mail WHERE rowid=?", new String[]{c.getString(4)})) {
                        if (!b.moveToFirst()) continue;
                        // The label must be the exact peer+id+dir+kind concatenation used when the
                        // body was stored, or opening it will not match.
                        e.body = new String(mail.locker.open(e.peer + e.id + e.dir + e.kind, b.getBlob(0)), "UTF-8");
                    }
                }
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Toggles the bookmark using the state loaded with the entry; e.saved itself is left
     * unchanged, and the trigger on saved bumps the revision.
     */
    void bookmark(Entry e) {
        SQLiteDatabase db = mail.getWritableDatabase();
        if (e.saved) db.delete("saved", "peer=? AND id=? AND dir=?", new String[]{e.peer, e.id, e.dir});
        else db.execSQL("INSERT OR IGNORE INTO saved VALUES(?,?,?)", new Object[]{e.peer, e.id, e.dir});
    }

    static class Discussion { List<String> comments = new ArrayList<>(); boolean mine, theirs; }
    /**
     * Replies are read in creation order. For reactions the latest value from each side wins, and
     * comments are prefixed with "You" or the peer's display name.
     */
    Discussion discussion(Entry e) throws Exception {
        Discussion d = new Discussion();
        try (Cursor c = mail.getReadableDatabase().rawQuery(
                "SELECT m.id,m.dir,m.kind,m.body FROM replies r JOIN mail m ON m.peer=r.peer AND m.id=r.id AND m.dir=r.dir "
                + "WHERE r.peer=? AND r.parent=? AND r.parentDir=? ORDER BY m.created,m.rowid",
                new String[]{e.peer, e.id, e.dir})) {
            while (c.moveToNext()) {
                String dir = c.getString(1), kind = c.getString(2); boolean mine = dir.equals("out");
                JSONObject o = new JSONObject(new String(mail.locker.open(e.peer + c.getString(0) + dir + kind, c.getBlob(3)), "UTF-8"));
                if (kind.equals("reaction")) { if (mine) d.mine = o.getBoolean("liked"); else d.theirs = o.getBoolean("liked"); }
                else d.comments.add((mine ? "You" : e.name) + " \u00b7 " + o.getString("text"));
            }
        }
        return d;
    }

    /**
     * value must be a String for a comment and a Boolean for a reaction to pass validate. own
     * records whether the parent is this side's own item.
     */
    void respond(Entry e, String kind, Object value) throws Exception {
        JSONObject o = new JSONObject().put("parent", e.id).put("own", e.mine())
                .put(kind.equals("comment") ? "text" : "liked", value);
        mail.queue(e.peer, kind, o.toString());
    }

    /**
     * LinkedHashMap keeps the rowid order of the query, so groups appear in the order they were
     * created.
     */
    Map<String, String> circles() throws Exception {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        try (Cursor c = mail.getReadableDatabase().rawQuery("SELECT id,name FROM circles ORDER BY rowid", null)) {
            while (c.moveToNext())
                out.put(c.getString(0), new String(mail.locker.open("group" + c.getString(0), c.getBlob(1)), "UTF-8"));
        }
        return out;
    }

    List<String> members(String id) {
        ArrayList<String> out = new ArrayList<>();
        try (Cursor c = mail.getReadableDatabase().rawQuery(
                "SELECT peer FROM circle_peers WHERE circle=? ORDER BY peer", new String[]{id})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /**
     * The 48-character limit applies to the untrimmed name, while the trimmed name is stored.
     * Membership is replaced wholesale inside one transaction; a duplicate peer in the list
     * violates the primary key, throws, and leaves the earlier name and members unchanged.
     */
    void group(String id, String name, List<String> peers) throws Exception {
        if (name.trim().isEmpty() || name.length() > 48 || peers.isEmpty())
            throw new IOException("Name the group and select at least one friend");
        SQLiteDatabase db = mail.getWritableDatabase(); db.beginTransaction();
        try {
            db.execSQL("INSERT INTO circles VALUES(?,?) ON CONFLICT(id) DO UPDATE SET name=excluded.name", new Object[]{id,
                    mail.locker.seal("group" + id, name.trim().getBytes("UTF-8"))});
            db.delete("circle_peers", "circle=?", new String[]{id});
            for (String peer : peers)
                db.execSQL("INSERT INTO circle_peers VALUES(?,?)", new Object[]{id, peer});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Holding the mail monitor and one transaction around every queue call means an exception on
     * any peer ends the transaction without marking it successful.
     */
    void publish(List<String> peers, String kind, String body) throws Exception {
        if (peers.isEmpty()) throw new IOException("Choose a friend or group first");
        synchronized (mail) {
            SQLiteDatabase db = mail.getWritableDatabase(); db.beginTransaction();
            try {
        for (String peer : peers) mail.queue(peer, kind, body);
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Reads the image in 16 KiB chunks and stops once it would exceed 16 MB. It then decodes with
     * the longest side scaled down to 1280, so a 4000x3000 source has s=0.32 and becomes 1280x960.
     */
    static byte[] photo(Context context, Uri uri) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            for (byte[] part = new byte[16_384]; ; ) {
                int read = in.read(part); if (read < 0) break;
                if (raw.size() + read > 16 * 1024 * 1024) throw new IOException("Choose a photo under 16 MB");
                raw.write(part, 0, read);
            }
        }
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(raw.toByteArray())),
                (decoder, info, unused) -> {
            int w = info.getSize().getWidth(), h = info.getSize().getHeight();
            double s = Math.min(1.0, 1_280.0 / Math.max(w, h));
            // Forces a software-backed bitmap for the compress and scale steps below.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            decoder.setTargetSize(Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s)));
        });
        try {
            // Compresses at quality 78 and, while the result exceeds PHOTO_BYTES, shrinks each
            // side to three quarters, for example 1280x960 to 960x720 to 720x540. Each replaced
            // bitmap is recycled, and finally recycles the last one after its bytes have been
            // copied out.
            for (;;) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 78, out);
                if (out.size() <= PHOTO_BYTES) return out.toByteArray();
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4),
                        Math.max(1, bitmap.getHeight() * 3 / 4), true);
                bitmap.recycle(); bitmap = smaller;
            }
        } finally { bitmap.recycle(); }
    }
}
