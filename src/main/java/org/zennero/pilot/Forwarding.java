/*
 * Relays signed, HPKE-encrypted message capsules between peers, either directly, through a trusted
 * courier that holds them for the destination, or by a mailbox route. SQLite holds a directory of
 * each peer's certificate and advertised HPKE public key, the capsules waiting to leave, and a
 * per-day byte tally. queue seals an outgoing message into a capsule, and next and nextMailbox
 * pick capsules to hand out. accepted clears or marks them once a peer takes them, while receive
 * checks an incoming capsule and then either decrypts it and answers with a receipt capsule or
 * keeps it for relay. Public methods synchronize on this object, and the ones that write mail and
 * capsules together also lock hub.mail around one database transaction.
 */
package org.zennero.pilot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;

import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.TinkProtoKeysetFormat;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.crypto.tink.hybrid.PredefinedHybridParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

final class Forwarding {

	/**
	 * Courier value for mailbox-routed capsules; a 64-character hex fingerprint can never equal
	 * it, so such capsules are never offered to a relaying peer in next.
	 */
	static final String MAILBOX = "@mailbox";

	/**
	 * Upper bound on the UTF-8 size of a capsule's JSON, checked both when storing and when
	 * receiving.
	 */
	private static final int MAX_PACKET = 6800;

	private KeysetHandle keys;
	private String publicKey;

	private final PeerHub hub;

	Forwarding(PeerHub hub) {
		this.hub = hub;
	}

	/**
	 * In capsules, token is the type.src.id key, held=1 marks capsules kept for other peers,
	 * courier is the peer (or MAILBOX) a capsule is routed through, and deposited records that the
	 * courier took it; forward_usage keeps one byte total per day.
	 */
	static void schema(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE directory(peer TEXT PRIMARY KEY,cert TEXT NOT NULL,hpke TEXT)");
		database.execSQL("CREATE TABLE capsules(token TEXT PRIMARY KEY,src TEXT,dst TEXT,expires INTEGER," +
			"packet TEXT,held INTEGER,courier TEXT DEFAULT '',deposited INTEGER DEFAULT 0)");
		database.execSQL("CREATE INDEX capsule_next ON capsules(dst,expires)");
		database.execSQL("CREATE TABLE forward_usage(day INTEGER PRIMARY KEY,bytes INTEGER NOT NULL)");
	}

	private SQLiteDatabase db() {
		return hub.mail.getWritableDatabase();
	}

	private boolean trusted(String peer) {
		return hub.prefs.getBoolean("trust." + peer, false);
	}

	boolean enabled() {
		return hub.prefs.getBoolean("forwardSend", false) || hub.prefs.getBoolean("forwardHold", false) ||
			hub.prefs.getBoolean("mailbox", false);
	}

	/**
	 * With chargingRelay at its default of true, holding for a trusted peer also needs the device
	 * to be charging.
	 */
	boolean willing(String peer) {
		if (!hub.prefs.getBoolean("forwardHold", false) || !trusted(peer))
			return false;
		BatteryManager battery = (BatteryManager) hub.context.getSystemService(Context.BATTERY_SERVICE);
		return !hub.prefs.getBoolean("chargingRelay", true) || battery.isCharging();
	}

	/**
	 * Insert-or-ignore then update acts as an upsert that keeps any stored hpke key, which INSERT
	 * OR REPLACE would reset to null by replacing the row.
	 */
	synchronized void remember(String peer, X509Certificate certificate) throws Exception {
		db().execSQL("INSERT OR IGNORE INTO directory(peer,cert) VALUES(?,?)",
			new Object[]{peer, Identity.b64(certificate.getEncoded())});
		db().execSQL("UPDATE directory SET cert=? WHERE peer=?",
			new Object[]{Identity.b64(certificate.getEncoded()), peer});
	}

	/**
	 * Only updates an existing directory row, so a key from a peer never passed to remember is
	 * dropped without error.
	 */
	synchronized void advertised(String peer, String key) throws Exception {
		if (key.length() > 1024)
			throw new IOException("Invalid forwarding key");
		db().execSQL("UPDATE directory SET hpke=? WHERE peer=?", new Object[]{key, peer});
	}

	/**
	 * Lazily loads the HPKE keyset; the first call generates one, seals it with Locker and must
	 * commit it to prefs before it is cached, so an unsaved key is never used. Plaintext keyset
	 * bytes are zeroed in both branches, and the public keyset is cached alongside; only
	 * synchronized methods reach this.
	 */
	private KeysetHandle keys() throws Exception {
		if (keys != null) return keys;
		HybridConfig.register();
		String wrapped = hub.prefs.getString("hpke.wrapped", "");
		Locker locker = new Locker("zennero.forwarding.v1", false);
		KeysetHandle generated;
		if (wrapped.isEmpty()) {
			generated = KeysetHandle.generateNew(PredefinedHybridParameters.HPKE_P256_HKDF_SHA256_AES_128_GCM);
			byte[] serialized = TinkProtoKeysetFormat.serializeKeyset(generated, InsecureSecretKeyAccess.get());
			try {
				if (!hub.prefs.edit().putString("hpke.wrapped", Identity.b64(locker.seal("hpke", serialized)))
						.commit())
					throw new IOException("Cannot store forwarding key");
			} finally {
				Arrays.fill(serialized, (byte) 0);
			}
		} else {
			byte[] serialized = locker.open("hpke", Identity.decode(wrapped));
			try {
				generated = TinkProtoKeysetFormat.parseKeyset(serialized, InsecureSecretKeyAccess.get());
			} finally {
				Arrays.fill(serialized, (byte) 0);
			}
		}
		publicKey = Identity.b64(TinkProtoKeysetFormat.serializeKeysetWithoutSecret(generated.getPublicKeysetHandle()));
		keys = generated;
		return keys;
	}

	synchronized String publicKey() throws Exception {
		keys();
		return publicKey;
	}

	private String mine() throws Exception {
		return PeerChannel.fingerprint(hub.identity.member());
	}

	/**
	 * Throws unless the peer has a directory row with a non-empty value, so sealing needs a prior
	 * advertised key and receiving needs a remembered certificate.
	 */
	private String property(String peer, boolean certificate) throws IOException {
		try (Cursor row = db().rawQuery("SELECT " + (certificate ? "cert" : "hpke") +
				" FROM directory WHERE peer=?", new String[]{peer})) {
			if (!row.moveToFirst() || row.isNull(0) || row.getString(0).isEmpty())
				throw new IOException("First connect directly with forwarding enabled on both endpoints");
			return row.getString(0);
		}
	}

	private static byte[] bytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	// Associated data bound to the encrypted box and covered by the signature.
	private static String header(JSONObject capsule) throws Exception {
		// Fields are newline-joined after a fixed version prefix; seal and receive must build the
		// identical string, so changing it makes stored capsules fail verification and decryption.
		return "Zennero HPKE 1\n" + capsule.getString("type") + "\n" + capsule.getString("src") + "\n" +
			capsule.getString("dst") + "\n" + capsule.getString("id") + "\n" + capsule.getLong("expires");
	}

	/**
	 * For example "item.<src>.<uuid>"; as the capsule key it makes a repeat of the same capsule a
	 * no-op in save, and receive rebuilds it to delete the item a receipt answers.
	 */
	static String token(JSONObject capsule) throws Exception {
		return capsule.getString("type") + "." + capsule.getString("src") + "." + capsule.getString("id");
	}

	/**
	 * Envelope fields stay readable to relays; the inner JSON is encrypted to dst's advertised key
	 * with the header as associated data, and the header plus box is signed so any holder can
	 * check the sender.
	 */
	private JSONObject seal(String type, String dst, JSONObject inner, long expires) throws Exception {
		keys();
		JSONObject capsule = new JSONObject().put("type", type).put("src", mine()).put("dst", dst)
			.put("id", inner.getString("id")).put("expires", expires);
		HybridEncrypt encryption = TinkProtoKeysetFormat.parseKeysetWithoutSecret(
			Identity.decode(property(dst, false))).getPrimitive(HybridEncrypt.class);
		String associated = header(capsule);
		String encrypted = Identity.b64(encryption.encrypt(bytes(inner.toString()), bytes(associated)));
		return capsule.put("box", encrypted).put("sig",
			Identity.b64(hub.identity.sign(bytes(associated + "\n" + encrypted))));
	}

	private void prune() {
		db().delete("capsules", "expires<=?", new String[]{Long.toString(System.currentTimeMillis())});
	}

	synchronized int held() {
		prune();
		try (Cursor row = db().rawQuery("SELECT count(*) FROM capsules WHERE held=1", null)) {
			row.moveToFirst();
			return row.getInt(0);
		}
	}

	synchronized void optOut() {
		db().delete("capsules", "held=1", null);
	}

	synchronized void untrust(String peer) {
		db().delete("capsules", "held=1 AND (src=? OR dst=?)", new String[]{peer, peer});
	}

	/**
	 * A token already stored returns silently; otherwise the total UTF-8 bytes of all stored
	 * capsules, own and held, plus this one must fit relayMiB (default 1, so 1,048,576 bytes).
	 */
	private void save(JSONObject capsule, boolean held, String courier) throws Exception {
		prune();
		String token = token(capsule);
		try (Cursor existing = db().rawQuery("SELECT packet FROM capsules WHERE token=?",
				new String[]{token})) {
			if (existing.moveToFirst())
				return;
		}
		String packet = capsule.toString();
		int size = bytes(packet).length;
		try (Cursor usage = db().rawQuery(
				"SELECT coalesce(sum(length(CAST(packet AS BLOB))),0) FROM capsules", null)) {
			usage.moveToFirst();
			if (size > MAX_PACKET || usage.getLong(0) + size >
				hub.prefs.getInt("relayMiB", 1) * 1_048_576L)
				throw new IOException("Forwarding storage limit reached");
		}
		db().execSQL("INSERT INTO capsules(token,src,dst,expires,packet,held,courier) " +
				"VALUES(?,?,?,?,?,?,?)",
			new Object[]{token, capsule.getString("src"), capsule.getString("dst"),
				capsule.getLong("expires"), packet, held ? 1 : 0, courier});
	}

	/**
	 * The transaction keeps hub.mail.queue's work on this database and the capsule insert
	 * together, so a seal failure such as a missing HPKE key rolls both back.
	 */
	synchronized void queue(String peer, String body, boolean mailbox) throws Exception {
		if (!hub.prefs.getBoolean(mailbox ? "mailbox" : "forwardSend", false))
			throw new IOException("Enable this delivery method in Settings");
		synchronized (hub.mail) {
			SQLiteDatabase database = db();
			database.beginTransaction();
			try {
				JSONObject inner = hub.mail.queue(peer, "message", body);
				save(seal("item", peer, inner, inner.getLong("expires")), false,
					mailbox ? MAILBOX : "");
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	// Counts relayed bytes against the daily allowance.
	private void charge(int bytes) throws IOException {
		// Day number since the epoch in UTC; older rows go, and with relayKiB at its default of
		// 256 the cap is 262,144 bytes. An over-limit transfer throws before being counted.
		long day = System.currentTimeMillis() / 86_400_000L;
		db().delete("forward_usage", "day<?", new String[]{Long.toString(day)});
		db().execSQL("INSERT OR IGNORE INTO forward_usage VALUES(?,0)", new Object[]{day});
		try (Cursor usage = db().rawQuery("SELECT bytes FROM forward_usage WHERE day=?",
				new String[]{Long.toString(day)})) {
			usage.moveToFirst();
			if (usage.getLong(0) + bytes > hub.prefs.getInt("relayKiB", 256) * 1024L)
				throw new IOException("Daily forwarding allowance reached");
		}
		db().execSQL("UPDATE forward_usage SET bytes=bytes+? WHERE day=?",
			new Object[]{bytes, day});
	}

	/**
	 * The expiry window of now plus 24 hours and 5 minutes matches the furthest expiry receive
	 * accepts. Capsules for the peer sort first, then the soonest to expire; a charge failure
	 * aborts the call rather than skipping the capsule.
	 */
	synchronized JSONObject next(String peer, boolean relayAllowed) throws Exception {
		if (!enabled())
			return null;
		prune();
		try (Cursor row = db().rawQuery("SELECT token,dst,packet,held,courier,deposited FROM capsules " +
				"WHERE expires<=? ORDER BY (dst=?) DESC,expires,token",
				new String[]{Long.toString(System.currentTimeMillis() + Mail.TTL + 300_000L),
					peer})) {
			while (row.moveToNext()) {
				boolean forPeer = row.getString(1).equals(peer);
				boolean held = row.getInt(3) == 1;
				String courier = row.getString(4);
				// Held capsules go only to their own destination while we are willing; our own go
				// out only with forwardSend on.
				if (held && (!forPeer || !willing(peer)) ||
					!held && !hub.prefs.getBoolean("forwardSend", false))
					continue;
				// Relaying our capsule through another peer needs permission and trust, is stopped
				// once deposited, and stays with the first courier that claimed it.
				if (!forPeer && (!relayAllowed || !trusted(peer) || row.getInt(5) != 0 ||
					!courier.isEmpty() && !courier.equals(peer)))
					continue;
				String packet = row.getString(2);
				charge(bytes(packet).length);
				if (!forPeer && courier.isEmpty())
					db().execSQL("UPDATE capsules SET courier=? WHERE token=?",
						new Object[]{peer, row.getString(0)});
				return new JSONObject(packet);
			}
		}
		return null;
	}

	/**
	 * A destination taking it deletes the row; a courier taking it only sets deposited, so the row
	 * waits for direct delivery or expiry.
	 */
	synchronized void accepted(String peer, String token) {
		db().delete("capsules", "token=? AND dst=?", new String[]{token, peer});
		db().execSQL("UPDATE capsules SET deposited=1 WHERE token=? AND courier=?",
			new Object[]{token, peer});
	}

	/**
	 * Our own mailbox capsules not yet deposited, oldest expiry first; nothing here marks them
	 * taken.
	 */
	synchronized JSONObject nextMailbox() throws Exception {
		prune();
		try (Cursor row = db().rawQuery("SELECT packet FROM capsules WHERE courier=? AND " +
				"deposited=0 AND held=0 AND expires<=? ORDER BY expires,token LIMIT 1",
				new String[]{MAILBOX, Long.toString(System.currentTimeMillis() +
					Mail.TTL + 300_000L)})) {
			return row.moveToFirst() ? new JSONObject(row.getString(0)) : null;
		}
	}

	/**
	 * Returns the capsule's token on success, including when a blocked peer makes it be dropped.
	 */
	synchronized String receive(String courier, JSONObject capsule) throws Exception {
		String me = mine();
		String src = capsule.getString("src");
		String dst = capsule.getString("dst");
		String type = capsule.getString("type");
		String id = capsule.getString("id");
		long now = System.currentTimeMillis();
		long expires = capsule.getLong("expires");
		int size = bytes(capsule.toString()).length;
		// The id must round-trip through UUID as its canonical lowercase form, and expires must
		// lie in (now, now + 24h5m].
		if (size > MAX_PACKET || !src.matches("[0-9a-f]{64}") || !dst.matches("[0-9a-f]{64}") ||
			src.equals(dst) || src.equals(me) || !id.equals(UUID.fromString(id).toString()) ||
			expires <= now || expires > now + Mail.TTL + 300_000L ||
			!"item".equals(type) && !"receipt".equals(type))
			throw new IOException("Invalid forwarding envelope");

		boolean destination = dst.equals(me);
		// Holding for others needs the sender to hand it over in person, our willingness, and
		// trust in the destination.
		if (!destination && (!courier.equals(src) || !willing(src) || !trusted(dst)))
			throw new IOException("Relay consent required");
		boolean asMailbox = MAILBOX.equals(courier);
		if (asMailbox && (!destination || !hub.prefs.getBoolean("mailbox", false)))
			throw new IOException("Mailbox route disabled");
		if (destination && !asMailbox && (!hub.prefs.getBoolean("forwardSend", false) ||
			!courier.equals(src) && !trusted(courier)))
			throw new IOException("Unapproved forwarding route");

		// The sender's certificate must be remembered, valid now, pass checkAllowed, and
		// fingerprint to src before the signature is checked.
		X509Certificate certificate = Identity.cert(new ByteArrayInputStream(
			Identity.decode(property(src, true))));
		certificate.checkValidity();
		hub.identity.online.checkAllowed(src);
		if (!PeerChannel.fingerprint(certificate).equals(src))
			throw new IOException("Invalid sender identity");
		String associated = header(capsule);
		String encrypted = capsule.getString("box");
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(certificate);
		verifier.update(bytes(associated + "\n" + encrypted));
		if (!verifier.verify(Identity.decode(capsule.getString("sig"))))
			throw new IOException("Forwarding signature refused");
		// Blocked senders or destinations get the token back with nothing stored.
		if (hub.mail.rules.blocked(src) || !destination && hub.mail.rules.blocked(dst))
			return token(capsule);

		synchronized (hub.mail) {
			SQLiteDatabase database = db();
			database.beginTransaction();
			try {
				if (!asMailbox)
					charge(size);
				if (destination) {
					HybridDecrypt decryption = keys().getPrimitive(HybridDecrypt.class);
					JSONObject inner = new JSONObject(new String(decryption.decrypt(
						Identity.decode(encrypted), bytes(associated)), StandardCharsets.UTF_8));
					// Inner id and expiry must agree with the authenticated envelope.
					if (!id.equals(inner.getString("id")))
						throw new IOException("Forwarding ID mismatch");
					if ("item".equals(type)) {
						if (inner.getLong("expires") != expires)
							throw new IOException("Forwarding expiry mismatch");
						// The receipt goes back by the same route: directly if the sender
						// delivered it, otherwise through the same courier or mailbox.
						save(seal("receipt", src, hub.mail.accept(src, inner,
							asMailbox ? "Encrypted mailbox" : "Trusted forwarding"),
							expires), false, courier.equals(src) ? "" : courier);
					} else {
						hub.mail.confirm(src, inner,
							asMailbox ? "Encrypted mailbox" : "Trusted forwarding");
						// A receipt deletes our original item to that sender.
						database.delete("capsules", "token=? AND dst=?",
							new String[]{"item." + me + "." + id, src});
					}
				} else {
					// Kept with held=1 and no courier, so next hands it only to its destination.
					save(capsule, true, "");
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		return token(capsule);
	}
}
