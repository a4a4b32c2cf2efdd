/*
 * Keeps contact display data: a contact card with a numeric tag and handle for each peer, and one
 * nickname per peer that syncs with other devices. A nickname entry carries a logical clock and
 * the fingerprint of the device that set it, and merge keeps whichever entry wins on clock, then
 * origin. Sync holds the state for one connection: write sends up to four entries past the
 * device's cursor, and read moves that cursor on when they are acknowledged and merges incoming
 * batches. The contact_names view turns all of this into one display string per peer.
 */
package org.zennero.pilot;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Names {
    static void schema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contact_cards(tag INTEGER PRIMARY KEY,peer TEXT UNIQUE NOT NULL,"
                + "handle TEXT NOT NULL DEFAULT '',bio TEXT NOT NULL DEFAULT '')");
        // Backfills a card for each existing peer. The trigger below does the same for peers added
        // later.
        db.execSQL("INSERT INTO contact_cards(peer) SELECT id FROM peers");
        db.execSQL("CREATE TRIGGER seed_card AFTER INSERT ON peers WHEN NOT EXISTS"
                + "(SELECT 1 FROM contact_cards WHERE peer=NEW.id)"
                + " BEGIN INSERT OR IGNORE INTO contact_cards(peer) VALUES(NEW.id); END");
        // INSERT OR REPLACE on the unique peer column deletes the old row and inserts a new one,
        // so a changed nickname gets a fresh seq past every device cursor and is sent again.
        db.execSQL("CREATE TABLE nicknames(seq INTEGER PRIMARY KEY AUTOINCREMENT,peer TEXT UNIQUE NOT NULL,"
                + "name TEXT NOT NULL,clock INTEGER NOT NULL,origin TEXT NOT NULL)");
        // Cursors start at 0, so every existing nickname is pending for every device.
        db.execSQL("ALTER TABLE pref_devices ADD COLUMN nick_cursor INTEGER NOT NULL DEFAULT 0");
        db.execSQL("CREATE TRIGGER rev_nick AFTER INSERT ON nicknames BEGIN UPDATE ui_revision SET n=n+1; END");
        db.execSQL("CREATE TRIGGER rev_card AFTER UPDATE ON contact_cards BEGIN UPDATE ui_revision SET n=n+1; END");
        // Profile names that fail the current text rules are blanked, so the view never shows
        // them.
        try (Cursor c = db.rawQuery("SELECT peer,name FROM profiles", null)) {
            while (c.moveToNext()) {
                try { text(c.getString(1), 48); } catch (IOException invalid) {
                    db.execSQL("UPDATE profiles SET name='' WHERE peer=?", new Object[]{c.getString(0)});
                }
            }
        }
        // For example, nickname "Ana" with handle "ana" gives "Ana · @ana". With no nickname and
        // an empty handle, '@'||NULL is NULL, so the result falls through to "Member 3" for tag 3.
        db.execSQL("CREATE VIEW contact_names AS SELECT peer,CASE WHEN nickname IS NULL THEN "
                + "coalesce('@'||nullif(handle,''),'Member '||tag) ELSE nickname||CASE WHEN handle='' "
                + "THEN '' ELSE ' · @'||handle END END AS display FROM (SELECT c.peer,c.tag,c.handle,"
                + "coalesce(nullif(n.name,''),nullif(p.name,'')) AS nickname FROM contact_cards c "
                + "LEFT JOIN nicknames n ON n.peer=c.peer LEFT JOIN profiles p ON p.peer=c.peer)");
    }

    static String text(String value, int limit) throws IOException {
        String clean = Normalizer.normalize(value.trim(), Normalizer.Form.NFC);
        // The length is counted in UTF-16 units of the NFC form. The NFKC check also catches
        // compatibility forms such as the fullwidth @, yet the NFC text is what gets returned.
        if (clean.length() > limit || Normalizer.normalize(clean, Normalizer.Form.NFKC)
                .matches("(?s).*[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}@].*")) {
            throw new IOException("Shorten the text and remove @ signs or invisible characters.");
        }
        return clean;
    }

    static String value(SQLiteDatabase db, String sql, String peer) {
        try (Cursor c = db.rawQuery(sql, new String[]{peer})) {
            // Returns an empty string when the query yields no row.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    static void nickname(Mail mail, String peer, String name) throws Exception {
        synchronized (mail) {
            SQLiteDatabase db = mail.getWritableDatabase();
            db.beginTransaction();
            try {
                // The new clock is one more than the highest clock stored for any peer, so a local
                // edit beats every entry held so far.
                long clock = DatabaseUtils.longForQuery(db, "SELECT coalesce(max(clock),0)+1 FROM nicknames", null);
                merge(db, peer, name, clock, mail.localId());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    static void merge(SQLiteDatabase db, String peer, String name, long clock, String origin) throws Exception {
        // Both ids must be 64 lowercase hex characters, and the clock must lie between 1 and 2^55.
        if (!peer.matches("[a-f0-9]{64}") || !origin.matches("[a-f0-9]{64}") || clock <= 0 || clock > 1L << 55) {
            throw new IOException("Invalid nickname change");
        }
        String clean = text(name, 48);
        // Keep the stored entry if it has a later clock, or the same clock and an origin that is not lower.
        try (Cursor c = db.rawQuery("SELECT clock,origin FROM nicknames WHERE peer=?", new String[]{peer})) {
            if (c.moveToFirst() && (c.getLong(0) > clock || (c.getLong(0) == clock
                    && c.getString(1).compareTo(origin) >= 0))) return;
        }
        // For example, with stored clock 5 and origin "b…", an incoming entry with clock 5 and
        // origin "a…" is ignored, while clock 6 replaces it.
        db.execSQL("INSERT OR REPLACE INTO nicknames(peer,name,clock,origin) VALUES(?,?,?,?)",
                new Object[]{peer, clean, clock, origin});
    }

    static final class Sync {
        /**
         * sent is the highest seq in the last batch written. ack is the nickEnd of the last batch
         * read and goes back as nickAck.
         */
        long sent, ack;

        void write(SQLiteDatabase db, String device, JSONObject frame, boolean direct) throws Exception {
            // The acknowledgement is sent even on indirect frames; only new entries need a direct
            // link.
            if (ack > 0) frame.put("nickAck", ack);
            if (!direct) return;
            JSONArray batch = new JSONArray();
            // If the device has no pref_devices row, the subquery gives NULL and seq>NULL matches
            // nothing, so no batch is sent.
            try (Cursor c = db.rawQuery("SELECT seq,peer,name,clock,origin FROM nicknames "
                    + "WHERE seq>(SELECT nick_cursor FROM pref_devices WHERE peer=?) ORDER BY seq LIMIT 4",
                    new String[]{device})) {
                while (c.moveToNext()) {
                    batch.put(new JSONArray().put(c.getString(1)).put(c.getString(2))
                            .put(c.getLong(3)).put(c.getString(4)));
                    sent = c.getLong(0);
                }
            }
            if (batch.length() > 0) frame.put("nicks", batch).put("nickEnd", sent);
        }

        void read(SQLiteDatabase db, String device, JSONObject frame) throws Exception {
            // The cursor moves only when the exact sent value is echoed, and it only moves
            // forward.
            if (sent > 0 && frame.optLong("nickAck") == sent) {
                db.execSQL("UPDATE pref_devices SET nick_cursor=? WHERE peer=? AND nick_cursor<?",
                        new Object[]{sent, device, sent});
            }
            JSONArray batch = frame.optJSONArray("nicks");
            if (batch == null) return;
            long end = frame.getLong("nickEnd");
            // An oversized batch, or a failing item, throws before ack changes, so the sender sees
            // no new acknowledgement and resends from its cursor.
            if (batch.length() > 4 || end < 1) throw new IOException("Invalid nickname batch");
            for (int i = 0; i < batch.length(); i++) {
                JSONArray item = batch.getJSONArray(i);
                merge(db, item.getString(0), item.getString(1), item.getLong(2), item.getString(3));
            }
            ack = end;
        }
    }
}
