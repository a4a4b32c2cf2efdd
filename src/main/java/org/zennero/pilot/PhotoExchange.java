/*
 * Runs a per-peer photo exchange carried on JSON messages: write adds acknowledgements, offers, a
 * requested body and a request, and read consumes the same keys. Outgoing photos are offered one
 * at a time in rowid order, and cursor moves past an offer only after the peer echoes its id in
 * photoSeen. Incoming offers are stored as 'offered' placeholder rows, then requested with
 * photoGet, and acceptBody admits a body only when it matches that request. Database work holds
 * the mail lock, but the plain fields are not guarded.
 */
package org.zennero.pilot;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

final class PhotoExchange {
	final Mail mail;
	final String peer;
	/**
	 * cursor is the highest rowid the peer has acknowledged, and offeredRow is the rowid of the
	 * pending offer.
	 */
	long cursor, offeredRow;
	String offered = "", requested = "", wanted = "", headerAck = "";

	PhotoExchange(Mail owner, String peerId) {
		mail = owner;
		peer = peerId;
	}

	void write(JSONObject out, boolean sync, boolean feed, boolean remoteFeed) throws Exception {
		// A pending acknowledgement is sent even when the rest of write is skipped.
		if (!headerAck.isEmpty()) {
			out.put("photoSeen", headerAck);
			headerAck = "";
		}
		if (!feed || !remoteFeed || mail.rules.blocked(peer))
			return;
		synchronized (mail) {
			var now = System.currentTimeMillis();
			var database = mail.getReadableDatabase();
			if (sync) {
				// Because only rowid > cursor is selected, an unacknowledged offer is sent again
				// on every write until photoSeen names it.
				try (var cursor = database.rawQuery("""
						SELECT rowid,id,digest,expires FROM mail WHERE peer=? AND dir='out' AND kind='photo'
						AND state='queued' AND rowid>? AND expires>? ORDER BY rowid LIMIT 1""",
						new String[] { peer, this.cursor + "", now + "" })) {
					if (cursor.moveToFirst()) {
						offeredRow = cursor.getLong(0);
						offered = cursor.getString(1);
						out.put("photoOffer", new JSONObject().put("id", offered)
								.put("digest", cursor.getString(2)).put("expires", cursor.getLong(3)));
					}
				}
				// A body goes out only when the message carries no other item or capsule. wanted
				// is cleared either way, so a request that is not served this round is dropped.
				if (!wanted.isEmpty() && !out.has("item") && !out.has("capsule")) {
					try (var cursor = database.rawQuery("""
							SELECT body,digest,expires FROM mail WHERE peer=? AND id=? AND dir='out'
							AND kind='photo' AND state='queued' AND expires>?""",
							new String[] { peer, wanted, now + "" })) {
						if (cursor.moveToFirst()) {
							out.put("item", new JSONObject().put("kind", "photo").put("id", wanted)
									.put("body", new String(mail.locker.open(peer + wanted + "outphoto",
											cursor.getBlob(0)), "UTF-8"))
									.put("digest", cursor.getString(1)).put("expires", cursor.getLong(2)));
						}
					}
					wanted = "";
				}
			}
			requested = "";
			var requestMode = mail.rules.mode(peer);
			// If this round does not sync or the mode is not "normal", only photos listed in
			// rules.expanded for this peer are requested, and the first one still offered wins.
			if (!sync || !requestMode.equals("normal")) {
				for (var stored : mail.rules.expanded) {
					if (!stored.startsWith(peer + "/"))
						continue;
					// The id is everything after the 65th character, which is the length of the
					// peer prefix plus the slash when the peer id has 64 characters.
					var id = stored.substring(65);
					try (var cursor = database.rawQuery("""
							SELECT 1 FROM mail WHERE peer=? AND id=? AND dir='in' AND state='offered'
							AND expires>?""", new String[] { peer, id, now + "" })) {
						if (cursor.moveToFirst()) {
							requested = id;
							break;
						}
					}
				}
			} else try (var cursor = database.rawQuery("""
					SELECT id FROM mail WHERE peer=? AND dir='in' AND state='offered' AND expires>?
					ORDER BY rowid LIMIT 1""", new String[] { peer, now + "" })) {
				if (cursor.moveToFirst())
					requested = cursor.getString(0);
			}
			if (!requested.isEmpty())
				out.put("photoGet", requested);
		}
	}

	JSONObject read(JSONObject in, boolean allowed) throws Exception {
		// Once the peer acknowledges the offer, cursor advances so the next write offers a later
		// row.
		if (!offered.isEmpty() && offered.equals(in.optString("photoSeen"))) {
			cursor = offeredRow;
			offered = "";
		}
		wanted = in.optString("photoGet");
		// photoGet is validated even when allowed is false.
		if (!wanted.isEmpty() && !validId(wanted))
			throw new IOException("Invalid photo request");
		var header = in.optJSONObject("photoOffer");
		if (!allowed || header == null)
			return null;
		var id = header.getString("id");
		var digest = header.getString("digest");
		var expires = header.getLong("expires");
		var now = System.currentTimeMillis();
		// The digest must be 43 base64 characters plus '=', a 32-byte value. expires may be at
		// most 24 hours and 5 minutes after the local clock.
		if (!validId(id) || !digest.matches("[A-Za-z0-9+/]{43}=")
				|| expires > now + Mail.TTL + 5 * 60 * 1000)
			throw new IOException("Invalid photo header");
		// An expired offer is acknowledged so the sender moves on, but it is not stored.
		if (expires <= now) {
			headerAck = id;
			return null;
		}
		synchronized (mail) {
			var database = mail.getWritableDatabase();
			JSONObject ack = null;
			try (var cursor = database.rawQuery("""
					SELECT kind,digest,state,confirmed FROM mail WHERE peer=? AND id=? AND dir='in'""",
					new String[] { peer, id })) {
				if (cursor.moveToFirst()) {
					// The same id with a different kind or digest is a conflict. A known offer is
					// acknowledged again, and if it was already received, an ack carrying its
					// confirmed time is returned.
					if (!"photo".equals(cursor.getString(0)) || !digest.equals(cursor.getString(1)))
						throw new IOException("Photo header conflict");
					headerAck = id;
					if ("received".equals(cursor.getString(2)))
						ack = new JSONObject().put("id", id).put("digest", digest)
								.put("at", cursor.getLong(3));
					return ack;
				}
			}
			mail.checkRoom(database, 96);
			// The placeholder row has a 96-byte zero body, matching the 96 passed to checkRoom.
			database.execSQL("""
					INSERT INTO mail VALUES(?,?,'in','photo',?,?,'offered',?,?,0,'')""",
					new Object[] { peer, id, new byte[96], digest, now, expires });
			headerAck = id;
			return null;
		}
	}

	boolean acceptBody(String id) {
		return id.equals(requested) && mail.rules.wantsMedia(peer, id);
	}

	static boolean validId(String id) {
		try {
			// The round trip accepts only the canonical lowercase form, so an uppercase UUID
			// fails.
			return id.equals(UUID.fromString(id).toString());
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}
}
