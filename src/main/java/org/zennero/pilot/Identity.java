/*
 * Gives this installation a member identity built on one EC P-256 key in the Android keystore,
 * created on first use by the proof-producing calls. Enrollment sends a signed proof of that key,
 * either online or to a local endpoint over Wi-Fi. The returned certificate is then checked
 * against its issuer and the device key and stored in the "identity" preferences. Later, member()
 * reloads that certificate for signed account calls and for the TLS context used between peers.
 * Sign() and peerContext() read the key without creating it, so enrollment must come first.
 */
package org.zennero.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.json.JSONObject;

final class Identity {
	private static final String ALIAS = "zennero.member.tls";

	final Context context;
	final SharedPreferences state;
	final PublicMembership online;

	Identity(Context c) {
		context = c.getApplicationContext();
		state = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
		online = new PublicMembership(this);
	}

	/**
	 * Encodes on one line with no wrapping, so the output can be placed directly in JSON fields
	 * and signed message lines.
	 */
	static String b64(byte[] b) {
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/**
	 * DEFAULT decoding also accepts wrapped input, so text that the NO_WRAP encoder produced
	 * decodes back to the same bytes.
	 */
	static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	static X509Certificate cert(InputStream in) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(in);
	}

	X509Certificate asset(String name) throws Exception {
		try (InputStream in = context.getAssets().open(name)) {
			return cert(in);
		}
	}

	KeyStore keys() throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		return ks;
	}

	/**
	 * Every read re-checks the certificate's validity dates and the revocation state, so an
	 * expired or disallowed membership fails here rather than being used.
	 */
	X509Certificate member() throws Exception {
		String encoded = context.getSharedPreferences("identity", Context.MODE_PRIVATE)
				.getString("member", "");
		X509Certificate c = cert(new java.io.ByteArrayInputStream(decode(encoded)));
		c.checkValidity();
		online.checkAllowed(PeerChannel.fingerprint(c));
		return c;
	}

	/**
	 * Builds an in-memory store with entries "root0", "root1" and so on, so the returned managers
	 * accept only chains that end at the given roots.
	 */
	static TrustManager[] trust(X509Certificate... roots) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		for (int i = 0; i < roots.length; i++) store.setCertificateEntry("root" + i, roots[i]);
		TrustManagerFactory factory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		return factory.getTrustManagers();
	}

	/**
	 * Synchronized so two first-time callers cannot both see the alias missing and generate two
	 * keys one after the other. The key is for signing only, with SHA-256 or raw digests.
	 */
	private synchronized KeyStore deviceKeys() throws Exception {
		KeyStore ks = keys();
		if (!ks.containsAlias(ALIAS)) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
			kpg.initialize(new KeyGenParameterSpec.Builder(ALIAS,
					KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
					.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
					.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
					.build());
			kpg.generateKeyPair();
		}
		return ks;
	}

	/**
	 * The signed text is the purpose followed by the Base64 public key, so one proof is bound to
	 * both the action and the key it presents.
	 */
	private JSONObject proof(String purpose) throws Exception {
		KeyStore ks = deviceKeys();
		String pub = b64(ks.getCertificate(ALIAS).getPublicKey().getEncoded());
		Signature sig = Signature.getInstance("SHA256withECDSA");
		sig.initSign((PrivateKey) ks.getKey(ALIAS, null));
		sig.update((purpose + pub).getBytes("UTF-8"));
		return new JSONObject().put("public", pub).put("proof", b64(sig.sign()));
	}

	/**
	 * The signed message joins fixed fields with newlines: version tag, action, random nonce, time
	 * in milliseconds and the Base64 parameters. The server can rebuild it from the posted fields
	 * and check it against the member certificate's key.
	 */
	JSONObject accountCall(String action, JSONObject parameters) throws Exception {
		long now = System.currentTimeMillis();
		String nonce = java.util.UUID.randomUUID().toString(), data = b64(parameters.toString().getBytes("UTF-8"));
		String message = "Zennero invitations v1\n" + action + "\n" + nonce + "\n" + now + "\n" + data;
		return online.post("/invites", new JSONObject().put("cert", b64(member().getEncoded()))
				.put("action", action).put("nonce", nonce).put("time", now)
				.put("data", data).put("sig", b64(sign(message.getBytes("UTF-8")))));
	}

	/**
	 * Strips whitespace, space separators and dash punctuation, then upper-cases, so "ab12-cd34
	 * ef56..." becomes "AB12CD34EF56...". The result must then be exactly 24 hex digits.
	 */
	JSONObject request(String typedCode) throws Exception {
		String code = typedCode.replaceAll("[\\s\\p{Zs}\\p{Pd}]", "")
				.toUpperCase(java.util.Locale.ROOT);
		if (!code.matches("[0-9A-F]{24}")) throw new IOException(
				"Enter all 24 letters and digits of your invitation, or paste the complete KIN1 invitation.");
		JSONObject out = proof("Zennero enroll v1\n" + code + "\n");
		return out.put("code", code);
	}

	String friendRequest() throws Exception {
		return "KREQ1." + Base64.encodeToString(proof("Zennero friend request v1\n")
				.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Drops the first five characters, the text prefix, and turns the URL-safe payload into
	 * standard Base64. The length cap limits how much pasted text is decoded.
	 */
	String unpackInvitation(String value) throws Exception {
		if (value.length() > 2048) throw new IOException("Invitation is too long");
		try {
			return b64(Base64.decode(value.substring(5), Base64.URL_SAFE));
		} catch (IllegalArgumentException e) {
			throw new IOException("Incomplete signed invitation. Paste the whole KIN1 text.");
		}
	}

	void install(String encoded) throws Exception {
		install(new JSONObject().put("certificate", encoded));
	}

	/**
	 * Revocations are recorded before the allow checks so that any revocations sent with this
	 * enrollment are applied to it. The first allow check covers the new member and its issuer
	 * before anything is saved. The second runs after the save, against the stored state.
	 */
	synchronized void install(JSONObject enrollment) throws Exception {
		String encoded = enrollment.getString("certificate");
		String issuerEncoded = enrollment.optString("issuer", "");
		X509Certificate c = cert(new java.io.ByteArrayInputStream(decode(encoded)));
		// With no issuer in the enrollment, the bundled members certificate is the issuer. The
		// last argument to validate tells it which case applies.
		X509Certificate issuer = issuerEncoded.isEmpty() ? asset("members.cer")
				: cert(new java.io.ByteArrayInputStream(decode(issuerEncoded)));
		online.validate(c, issuer, !issuerEncoded.isEmpty());
		if (!keys().containsAlias(ALIAS)) throw new GeneralSecurityException(
				"First share a device request from this installation. "
				+ "Ask for an invitation issued to this phone.");
		// The certificate's public key must be byte-for-byte the device key, so a certificate
		// issued to another phone is rejected before it is stored.
		if (!MessageDigest.isEqual(c.getPublicKey().getEncoded(),
				keys().getCertificate(ALIAS).getPublicKey().getEncoded())) {
			throw new GeneralSecurityException("Certificate belongs to another device");
		}
		if (enrollment.has("revocations")) {
			SharedPreferences.Editor e = state.edit();
			online.record(enrollment.getJSONObject("revocations"), e);
			if (!e.commit()) throw new IOException("Cannot save revocations");
		}
		String memberFingerprint = PeerChannel.fingerprint(c);
		String issuerFingerprint = PeerChannel.fingerprint(issuer);
		online.checkAllowed(memberFingerprint, issuerFingerprint);
		if (!state.edit().putString("issuerOf." + memberFingerprint, issuerFingerprint)
				.putString("issuer", issuerEncoded).putString("member", encoded).commit()) {
			throw new IOException("Cannot save membership");
		}
		online.checkAllowed(memberFingerprint);
		if (enrollment.has("account")) AccountScreen.cache(context, enrollment.getJSONObject("account"));
		online.schedule();
	}

	/**
	 * The base URL is the first line of endpoint.txt. TLS trusts only lan.cer.
	 */
	HttpsURLConnection connection(String path, boolean anyNetwork) throws Exception {
		String base;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open("endpoint.txt"), "UTF-8"))) {
			base = reader.readLine();
		}
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust(asset("lan.cer")), null);
		// When Wi-Fi is found, the socket is bound to it so traffic does not go out over mobile
		// data. Otherwise the flag decides whether to throw or use default routing.
		Network socketNetwork = new WifiTransport(context).wifi();
		if (socketNetwork == null && !anyNetwork)
			throw new IOException("This short code needs the inviter’s Wi-Fi. "
					+ "Away from it, use Ask for a friend invitation below.");
		URL url = new URL(base + path);
		HttpsURLConnection c = (HttpsURLConnection) (socketNetwork != null
				? socketNetwork.openConnection(url, Proxy.NO_PROXY)
				: url.openConnection(Proxy.NO_PROXY));
		c.setSSLSocketFactory(tls.getSocketFactory());
		// Redirects are disabled so the POST cannot be forwarded to another host. The short
		// timeouts make an unreachable endpoint fail within seconds.
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000); c.setReadTimeout(6000);
		c.setRequestMethod("POST");
		return c;
	}

	String enroll(String typedCode, String display, String login) throws Exception {
		// A case-insensitive "K-" prefix marks a public code. It is removed before parsing and the
		// request goes to the online service rather than the local endpoint.
		boolean publicCode = typedCode.regionMatches(true, 0, "K-", 0, 2);
		JSONObject request = request(publicCode ? typedCode.substring(2) : typedCode);
		if (publicCode && display != null) {
			String name = b64(new JSONObject()
					.put("display", Names.text(display, 48))
					.put("username", login).toString().getBytes("UTF-8"));
			String profileMessage = "Zennero enroll v2\n" + request.getString("code")
					+ "\n" + request.getString("public") + "\n" + name;
			// The v2 proof covers the code, the public key and the profile together and replaces
			// the v1 proof from request(), so the profile cannot be swapped without breaking the
			// signature.
			request.put("profile", name).put("proof",
					b64(sign(profileMessage.getBytes("UTF-8"))));
		}
		if (publicCode) return online.post("/enroll", request).toString();
		HttpsURLConnection c = connection("/enroll", false);
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		try {
			byte[] body = request.toString().getBytes("UTF-8");
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream()) { out.write(body); }
			int code = c.getResponseCode();
			// Known status codes become user messages. Any status other than 200 throws before the
			// body is read.
			if (code != 200) switch (code) {
				case 403: throw new IOException(
						"Code not accepted. Check it with your inviter.");
				case 409: throw new IOException(
						"Another phone already used this invitation. Ask for a new one.");
				case 410: throw new IOException("Invitation expired. Ask for a new one.");
				case 429: throw new IOException(
						"Too many attempts. Wait one minute and retry.");
				default: throw new IOException(
						"The enrollment server returned " + code + ". Retry or use a friend invitation.");
			}
			try (BufferedReader r = new BufferedReader(
					new InputStreamReader(c.getInputStream(), "UTF-8"))) {
				// The response is expected on one line as a JSON object. It is re-serialised, so
				// malformed JSON throws here.
				return new JSONObject(r.readLine()).toString();
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Reads the key through keys(), not deviceKeys(), so it never creates one. A missing key fails
	 * inside initSign.
	 */
	byte[] sign(byte[] data) throws Exception {
		Signature sig = Signature.getInstance("SHA256withECDSA");
		sig.initSign((PrivateKey) keys().getKey(ALIAS, null));
		sig.update(data);
		return sig.sign();
	}

	SSLContext peerContext() throws Exception {
		X509Certificate self = member();
		X509Certificate membersCa = asset("members.cer");
		String issuerEncoded = state.getString("issuer", "");
		X509Certificate onlineCa = asset("online-root.cer");
		// A member with no stored issuer presents itself with the bundled members CA. Otherwise it
		// sends itself, the stored issuer and the online root, so peers trusting either root can
		// build the path.
		X509Certificate[] chain = issuerEncoded.isEmpty()
				? new X509Certificate[] { self, membersCa }
				: new X509Certificate[] { self, cert(new java.io.ByteArrayInputStream(
						decode(issuerEncoded))), onlineCa };
		PrivateKey key = (PrivateKey) keys().getKey(ALIAS, null);
		X509ExtendedKeyManager manager = new X509ExtendedKeyManager() {
			public String[] getClientAliases(String type, Principal[] issuers) {
				// Offers the device key only for EC key types. Client selection always returns the
				// alias whatever types are asked for.
				return "EC".equals(type) ? new String[] { ALIAS } : null;
			}
			public String[] getServerAliases(String type, Principal[] issuers) {
				return getClientAliases(type, issuers);
			}
			public String chooseClientAlias(String[] type, Principal[] issuers,
					Socket socket) {
				return ALIAS;
			}
			public String chooseServerAlias(String type, Principal[] issuers,
					Socket socket) {
				return "EC".equals(type) ? ALIAS : null;
			}
			public String chooseEngineClientAlias(String[] type, Principal[] issuers,
					SSLEngine engine) {
				return ALIAS;
			}
			public String chooseEngineServerAlias(String type, Principal[] issuers,
					SSLEngine engine) {
				return chooseServerAlias(type, issuers, null);
			}
			public X509Certificate[] getCertificateChain(String alias) {
				// Returns a copy so the TLS stack cannot change the shared chain array.
				return chain.clone();
			}
			public PrivateKey getPrivateKey(String alias) { return key; }
		};
		SSLContext tls = SSLContext.getInstance("TLS");
		// Peers are accepted if their chain ends at either the members CA or the online root.
		tls.init(new KeyManager[] { manager },
				trust(membersCa, onlineCa), null);
		return tls;
	}

	static String label(X509Certificate certificate) {
		// Removes only a leading "CN=" from the RFC 2253 name: "CN=phone-1,O=Zennero" gives
		// "phone-1,O=Zennero".
		return certificate.getSubjectX500Principal().getName().replaceFirst("^CN=", "");
	}
}
