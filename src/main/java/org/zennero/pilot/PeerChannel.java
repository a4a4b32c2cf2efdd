/*
 * Carries length-prefixed UTF-8 text messages over a TLS 1.2 SSLEngine that it drives directly on
 * blocking streams, and the constructor completes the handshake before any read or write. Outgoing
 * frames go through wrap, which encrypts into a fresh buffer, then writes and flushes the result.
 * Incoming data arrives one TLS record at a time through unwrapRecord into the shared plain
 * buffer, and readFully drains that buffer before it fetches the next record. sentBytes and
 * receivedBytes count ciphertext bytes, record headers included, and no method is synchronized.
 */
package org.zennero.pilot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class PeerChannel {
	/**
	 * Every wrap and unwrap output buffer is at least 24576 bytes, even when the session reports a
	 * smaller size.
	 */
	private static final int MIN_BUFFER = 24 * 1024;
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
	private final DataInputStream input;
	private final OutputStream output;
	private final SSLEngine engine;
	private ByteBuffer plain = ByteBuffer.allocate(0);
	/**
	 * Bounds one message payload in bytes, in both directions, without counting the 4-byte prefix:
	 * 12288 at first, and 114688 after richFrames.
	 */
	private int frameLimit = 12 * 1024;
	public long sentBytes, receivedBytes;

	public PeerChannel(SSLContext context, boolean client, InputStream in, OutputStream out) throws Exception {
		input = new DataInputStream(in);
		output = out;
		engine = context.createSSLEngine();
		engine.setUseClientMode(client);
		engine.setEnabledProtocols(new String[] { "TLSv1.2" });
		// Only one protocol and one suite are enabled, so the handshake fails unless the peer
		// offers exactly these.
		engine.setEnabledCipherSuites(new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" });
		if (!client)
			engine.setNeedClientAuth(true);
		engine.beginHandshake();
		// Each pass handles one handshake status, and 128 passes stop a peer that never finishes.
		// NEED_WRAP sends an empty application buffer so the engine emits handshake records, and
		// NEED_UNWRAP blocks until one whole record arrives.
		for (int steps = 0; steps < 128; steps++) {
			switch (engine.getHandshakeStatus()) {
			case NEED_TASK -> {
				// Delegated tasks run on the calling thread until none remain, and then the status
				// is read again.
				for (Runnable task; (task = engine.getDelegatedTask()) != null; task.run()) {
				}
			}
			case NEED_WRAP -> wrap(EMPTY);
			case NEED_UNWRAP -> unwrapRecord();
			case FINISHED, NOT_HANDSHAKING -> {
				return;
			}
			default -> throw new SSLException("Unexpected TLS state");
			}
		}
		throw new SSLException("Handshake limit");
	}

	void richFrames() {
		frameLimit = 112 * 1024;
	}

	public X509Certificate peer() throws SSLPeerUnverifiedException {
		return (X509Certificate) engine.getSession().getPeerCertificates()[0];
	}

	public X509Certificate issuer() throws SSLPeerUnverifiedException {
		Certificate[] chain = engine.getSession().getPeerCertificates();
		// Returns null when the peer sent only its own certificate.
		return chain.length > 1 ? (X509Certificate) chain[1] : null;
	}

	private void wrap(ByteBuffer data) throws IOException {
		var encrypted = ByteBuffer.allocate(Math.max(MIN_BUFFER, engine.getSession().getPacketBufferSize()));
		// Any status other than OK, including BUFFER_OVERFLOW or CLOSED, ends the write with an
		// exception.
		if (engine.wrap(data, encrypted).getStatus() != SSLEngineResult.Status.OK)
			throw new SSLException("TLS write failed");
		output.write(encrypted.array(), 0, encrypted.position());
		output.flush();
		sentBytes += encrypted.position();
	}

	private void unwrapRecord() throws IOException {
		var header = new byte[5];
		input.readFully(header);
		// Bytes 3 and 4 of the record header hold the big-endian body length, so 0x40 0x00 gives
		// 16384. A body over 18432 bytes is refused before any allocation.
		var length = (header[3] & 0xFF) * 256 + (header[4] & 0xFF);
		if (length > 18 * 1024)
			throw new SSLException("TLS record limit");
		var encrypted = ByteBuffer.allocate(5 + length);
		encrypted.put(header);
		// The body is read straight into the backing array after the 5 header bytes, so position
		// is reset to 0 rather than flipped, and limit stays at capacity, 5 + length.
		input.readFully(encrypted.array(), 5, length);
		((Buffer) encrypted).position(0);
		receivedBytes += encrypted.capacity();
		var decrypted = ByteBuffer.allocate(Math.max(MIN_BUFFER, engine.getSession().getApplicationBufferSize()));
		// The whole record must be consumed in one unwrap, so leftover input fails the read.
		if (engine.unwrap(encrypted, decrypted).getStatus() != SSLEngineResult.Status.OK
				|| encrypted.hasRemaining())
			throw new SSLException("TLS read failed");
		((Buffer) decrypted).flip();
		plain = decrypted;
	}

	private void readFully(byte[] bytes) throws IOException {
		var done = 0;
		while (done < bytes.length) {
			if (!plain.hasRemaining()) {
				// A record can decrypt to no application bytes, so the loop checks plain again
				// instead of assuming progress.
				unwrapRecord();
				continue;
			}
			var count = Math.min(plain.remaining(), bytes.length - done);
			plain.get(bytes, done, count);
			done += count;
		}
	}

	public String read() throws IOException {
		var lengthBytes = new byte[4];
		readFully(lengthBytes);
		// The prefix is a signed big-endian int, so bytes 00 00 01 00 give 256. Zero, negative, or
		// over-limit values throw before the payload is allocated.
		var length = ByteBuffer.wrap(lengthBytes).getInt();
		if (length < 1 || length > frameLimit)
			throw new IOException("Message frame limit");
		var text = new byte[length];
		readFully(text);
		return new String(text, "UTF-8");
	}

	public void write(String line) throws IOException {
		var text = line.getBytes("UTF-8");
		// The limit applies to the encoded byte count, not to the character count.
		if (text.length < 1 || text.length > frameLimit)
			throw new IOException("Message frame limit");
		var frame = ByteBuffer.allocate(text.length + 4);
		((Buffer) frame.putInt(text.length).put(text)).flip();
		// One wrap call can consume only part of the frame, so it repeats until the frame is
		// drained.
		while (frame.hasRemaining())
			wrap(frame);
	}

	public static String fingerprint(X509Certificate certificate) throws GeneralSecurityException {
		// Hashes only the encoded public key, so a certificate reissued with the same key keeps
		// the same result: 64 lowercase hex characters.
		var hash = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
		var label = new StringBuilder();
		for (var b : hash)
			label.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
		return label.toString();
	}
}
