/*
 * Imports an encrypted backup stream into the local database. header checks the magic, version and
 * key settings and derives an AES key from the password; record then reads each sealed record in
 * turn, binding it to the header and its position. restore reads the manifest, stores each listed
 * photo as sealed 128 KiB chunks, checks a closing summary and the end of the stream, then inserts
 * new observations, all in one transaction. header must run before any record, and records must be
 * read in written order because index advances with each. thumbnail later rebuilds and verifies a
 * stored photo.
 */
package org.zennero.pilot;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies and converts Blackbook v1 backups. */
final class BlackbookBackup {
    /**
     * Run before every record, photo chunk and observation, and once before commit; a throw from
     * check ends the import, and inside restore's transaction nothing is committed.
     */
    interface Gate {
        void check() throws IOException;
    }
    private static final byte[] MAGIC =
            "OARBACKUP".getBytes(StandardCharsets.US_ASCII);
    /**
     * Ceiling on the total bytes taken through read across the whole stream, tracked in used.
     */
    private static final int MAX_FILE = 96 * 1024 * 1024;
    private static final int MAX_RECORD = 12 * 1024 * 1024;
    /**
     * Stored photo bytes are split into pieces of this size, each sealed and stored as its own
     * row.
     */
    private static final int CHUNK = 128 * 1024;

    private final DataInputStream input;
    private final SQLiteDatabase db;
    private final Locker vault;
    private final Gate gate;
    /**
     * SHA-256 of the raw header bytes, set by header and used as the first 32 bytes of every
     * record's associated data.
     */
    private byte[] headerHash;
    private SecretKey key;
    /**
     * Position of the next record to decrypt; it goes into each record's associated data and is
     * compared with the summary's record count.
     */
    private int index;
    /**
     * Running byte count for read; the 1-byte version and 4-byte lengths read straight from input
     * are not added.
     */
    private int used;

    BlackbookBackup(InputStream input, SQLiteDatabase db, Locker vault,
                    Gate gate) {
        this.input = new DataInputStream(new BufferedInputStream(input));
        this.db = db;
        this.vault = vault;
        this.gate = gate;
    }

    private static byte[] hash(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String refKey(String ref) throws Exception {
        return Base64.encodeToString(hash(ref.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Rejects a negative length, one over the per-call max, or one that would push used past
     * MAX_FILE; writing the test as used > MAX_FILE - length keeps the sum from overflowing int.
     * With used at 95 MiB, a 2 MiB request fails because 95 MiB exceeds 94 MiB.
     */
    private byte[] read(int length, int max) throws IOException {
        if (length < 0 || length > max || used > MAX_FILE - length) {
            throw new IOException("Backup exceeds the pilot import limit");
        }
        byte[] data = new byte[length];
        input.readFully(data);
        used += length;
        return data;
    }

    /**
     * Header layout is magic, one version byte, a 4-byte length and a JSON object of at most 4096
     * bytes holding the KDF name, cipher, iteration count and base64 salt.
     */
    private void header(char[] password) throws Exception {
        byte[] magic = read(MAGIC.length, MAGIC.length);
        int version = input.readUnsignedByte();
        int headerLength = input.readInt();
        if (!Arrays.equals(magic, MAGIC) || version != 1) {
            throw new IOException("Choose an encrypted Blackbook v1 backup");
        }
        byte[] headerJson = read(headerLength, 4096);
        // The 5 covers the version byte and the 4-byte length, so the buffer holds exactly the
        // header as read and the hash covers every header byte.
        ByteBuffer prefix = ByteBuffer.allocate(MAGIC.length + 5 +
                headerLength);
        headerHash = hash(prefix.put(magic).put((byte) version)
                .putInt(headerLength).put(headerJson).array());
        JSONObject limits = json(headerJson, 0);
        int iterations = limits.getInt("iterations");
        byte[] salt = Base64.decode(limits.getString("salt"), Base64.DEFAULT);
        // Only PBKDF2-SHA256 with AES-256-GCM, 1 to 10,000,000 iterations and a 16-byte salt are
        // accepted.
        if (!"PBKDF2-SHA256".equals(limits.getString("kdf")) ||
                !"AES-256-GCM".equals(limits.getString("cipher")) ||
                iterations < 1 || iterations > 10_000_000 || salt.length != 16)
            throw new IOException("Unsupported backup security settings");
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            key = new SecretKeySpec(encoded, "AES");
        } finally {
            // Clears the password copy held by the spec whether derivation succeeds or throws.
            spec.clearPassword();
        }
    }

    /**
     * Offset 1 skips a record's leading type byte; the header JSON has none, so it is parsed from
     * 0.
     */
    private static JSONObject json(byte[] data, int offset) throws Exception {
        return new JSONObject(new String(data, offset, data.length - offset,
                StandardCharsets.UTF_8));
    }

    /**
     * A sealed record is a 4-byte length, a 12-byte GCM nonce, then ciphertext with a 16-byte tag;
     * the first plaintext byte must equal expected (1 manifest, 2 photo, 3 summary).
     */
    private byte[] record(int expected, int max) throws Exception {
        gate.check();
        byte[] sealed = read(input.readInt(), max);
        // 12 nonce bytes plus 16 tag bytes plus at least one plaintext byte gives the minimum of
        // 29.
        if (sealed.length < 29) throw new IOException("Incomplete backup record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, sealed, 0, 12));
        // The 36 bytes of associated data are the 32-byte header hash and the 4-byte record index,
        // so a record moved, dropped or taken from another backup fails authentication in doFinal.
        cipher.updateAAD(ByteBuffer.allocate(36).put(headerHash)
                .putInt(index++).array());
        byte[] plain = cipher.doFinal(sealed, 12, sealed.length - 12);
        if (plain.length < 1 || plain[0] != expected)
            throw new IOException("Backup record order is invalid");
        return plain;
    }

    /**
     * Photos are stored as ordered sealed chunks keyed by (ref, seq), with one sealed SHA-256 per
     * ref in photo_hashes.
     */
    static void schema(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS private_photos(" +
                "ref TEXT,seq INTEGER,sealed BLOB NOT NULL,PRIMARY KEY(ref,seq))");
        database.execSQL("CREATE TABLE IF NOT EXISTS photo_hashes(ref TEXT PRIMARY KEY,sealed BLOB NOT NULL)");
    }

    /**
     * Rebuilds a photo stored by photo: its id goes through the same refKey, chunks are opened
     * with the same ref.seq labels, and the joined bytes must hash to the stored fingerprint
     * before decoding.
     */
    static Bitmap thumbnail(SQLiteDatabase database, Locker locker,
                            String photoId) throws Exception {
        String ref = refKey(photoId);
        byte[] expected;
        try (Cursor cursor = database.rawQuery(
                "SELECT sealed FROM photo_hashes WHERE ref=?", new String[]{ref})) {
            if (!cursor.moveToFirst()) throw new IOException("Original photo was missing from the backup");
            expected = locker.open(ref, cursor.getBlob(0));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (Cursor chunks = database.rawQuery(
                "SELECT seq,sealed FROM private_photos WHERE ref=? ORDER BY seq",
                new String[]{ref})) {
            while (chunks.moveToNext()) {
                // The size test runs before each write, so the output can pass this mark by up to
                // one chunk before the next row stops the loop.
                if (output.size() > MAX_RECORD - CHUNK) throw new IOException("Original exceeds preview limit");
                output.write(locker.open(ref + '.' + chunks.getInt(0), chunks.getBlob(1)));
            }
        }
        byte[] bytes = output.toByteArray();
        if (!MessageDigest.isEqual(hash(bytes), expected))
            throw new IOException("Original fingerprint failed");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads dimensions, so an unreadable format is caught before any
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Android cannot preview this photo format");
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 1024; a 4000×3000 photo goes 4000,
        // 2000, 1000 and decodes at size 4, about 1000×750.
        while (Math.max(options.outWidth, options.outHeight) /
                options.inSampleSize > 1024) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("Photo preview unavailable");
        return bitmap;
    }

    /**
     * A photo record holds the type byte, a one-byte ref length (0–255), the ref in UTF-8, then
     * the photo bytes; ref, byte count and SHA-256 must all match the manifest entry.
     */
    private void photo(JSONObject metadata) throws Exception {
        byte[] header = record(2, MAX_RECORD);
        if (header.length < 2)
            throw new IOException("Incomplete photo");
        int refLength = header[1] & 0xff;
        if (2 + refLength > header.length)
            throw new IOException("Invalid photo reference");
        String ref = new String(header, 2, refLength, StandardCharsets.UTF_8);
        byte[] declared = Base64.decode(metadata.getString("sha256"), Base64.DEFAULT);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(header, 2 + refLength, header.length - 2 - refLength);
        if (!ref.equals(metadata.getString("ref")) ||
                header.length - 2 - refLength != metadata.getInt("bytes") ||
                !MessageDigest.isEqual(digest.digest(), declared))
            throw new IOException("Photo fingerprint mismatch");

        String id = refKey(ref);
        try (Cursor cursor = db.rawQuery(
                "SELECT sealed FROM photo_hashes WHERE ref=?", new String[]{id})) {
            // A ref already stored is kept only if its fingerprint matches the declared one;
            // matching photos are not stored again, and the record is still consumed so index
            // stays in step.
            if (cursor.moveToFirst()) {
                if (!MessageDigest.isEqual(vault.open(id, cursor.getBlob(0)),
                        declared))
                    throw new IOException("Existing original has a different fingerprint");
                return;
            }
        }
        db.execSQL("INSERT INTO photo_hashes VALUES(?,?)",
                new Object[]{id, vault.seal(id, declared)});
        // A 300 KiB photo gives chunks of 128, 128 and 44 KiB at seq 0, 1 and 2.
        for (int position = 2 + refLength, part = 0; position < header.length;
             position += CHUNK) {
            gate.check();
            byte[] chunk = Arrays.copyOfRange(header, position,
                    Math.min(header.length, position + CHUNK));
            // part++ yields the old value before the label is built, so part - 1 in the label
            // equals the seq stored in the same row.
            db.execSQL("INSERT INTO private_photos VALUES(?,?,?)", new Object[]{
                    id, part++, vault.seal(id + '.' + (part - 1), chunk)});
        }
    }

    /**
     * Returns a one-line count of imported, skipped and verified items; the manifest is read
     * before the transaction starts, and a failure there leaves the database untouched.
     */
    String restore(char[] password) throws Exception {
        header(password);
        JSONObject manifest = json(record(1, 2 * 1024 * 1024), 1);
        JSONObject blackbook = manifest.getJSONObject("observations");
        if (!"observe-and-report".equals(blackbook.getString("format")) ||
                blackbook.getInt("version") != 2)
            throw new IOException("Unsupported observation export format");
		JSONArray observations = blackbook.getJSONArray("observations");
		JSONArray photos = manifest.getJSONArray("photos");
		// Caps are checked before any write, so an oversized manifest stores nothing.
		if (observations.length() > 5000 || photos.length() > 2000)
			throw new IOException("Backup contains too many records");
        db.beginTransaction();
        try {
            for (int i = 0; i < photos.length(); i++)
                photo(photos.getJSONObject(i));
            // The summary is read only after every photo record, so photos are written before the
            // end is verified and stay uncommitted until it passes.
            JSONObject summary = json(record(3, 512), 1);
            // Every record read, summary included, is counted; with 3 photos, index is 5
            // (manifest, three photos, summary), and any byte left after the summary also fails.
            if (summary.getInt("records") != index || input.read() != -1)
                throw new IOException("Backup end marker or length is invalid");
            int imported = 0;
			for (int i = 0; i < observations.length(); i++) {
				gate.check();
                JSONObject importedRecord = observations.getJSONObject(i);
                String uuid = importedRecord.getString("uuid");
                if (uuid.isEmpty() || uuid.length() > 80)
                    throw new IOException("Invalid original record ID");
                // The same uuid always maps to the same id, so importing a backup twice skips rows
                // that already exist.
                String id = "bb." + refKey(uuid);
                try (Cursor cursor = db.rawQuery(
                        "SELECT 1 FROM records WHERE id=?",
                        new String[]{id})) {
                    if (cursor.moveToFirst()) continue;
                }
                JSONObject assessment =
                        importedRecord.optJSONObject("assessment");
                String title = assessment == null ? "" :
                        assessment.optString("assessmentName");
                // With no assessment name, the date is used, or the 1-based position when the date
                // key is missing; the third entry with neither becomes Observation 3.
                if (title.isEmpty())
					title = "Observation " + importedRecord.optString("date", String.valueOf(i + 1));
				// The full imported object is kept under blackbook next to the extracted fields.
				JSONObject local = new JSONObject()
						.put("title", title)
						.put("summary", "")
						.put("privateNotes", importedRecord.optString("notes"))
                        .put("assessmentName", assessment == null ? "" :
                                assessment.optString("assessmentName"))
                        .put("scope", assessment == null ? "" :
                                assessment.optString("scope"))
                        .put("blackbook", importedRecord);
                byte[] plain = local.toString().getBytes(StandardCharsets.UTF_8);
                if (plain.length > 512 * 1024)
                    throw new IOException("Observation exceeds the pilot record limit");
                // Each row is sealed under its own id and stamped with the import time.
                db.execSQL("INSERT INTO records VALUES(?,?,?)", new Object[]{
						id, System.currentTimeMillis(), vault.seal(id, plain)});
				imported++;
			}
            gate.check();
            db.setTransactionSuccessful();
            return "Imported " + imported + " observations · " +
                    (observations.length() - imported) +
                    " already present · " + photos.length() + " verified photos";
        } finally {
            // Without setTransactionSuccessful having run, ending the transaction rolls back every
            // photo and observation written above.
            db.endTransaction();
        }
	}
}
