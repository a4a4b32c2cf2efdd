/*
 * Talks to the online membership service at Brand.ORIGIN and keeps what it learns in identity
 * state: revoked member and issuer fingerprints, the time of the last membership check and the
 * HTTP counters that Connections shows. validate checks one certificate against its issuer and the
 * bundled roots, checkPeer does the same for a peer's TLS chain, and checkAllowed refuses any
 * revoked fingerprint with Revoked. refresh runs the signed membership check in the background and
 * installs what comes back through Identity.install; schedule lets RenewalJob run it as well.
 */
package org.zennero.pilot;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicMembership {
	/** A revoked member or issuer; Connections shows it as "Revoked". */
	static final class Revoked extends GeneralSecurityException {
		Revoked(String message) { super(message); }
	}

	/** A refusal from the service that carries a message for the user. */
	static final class ServiceMessage extends IOException {
		ServiceMessage(String message) { super(message); }
	}

	/** An unforced check contacts the service at most this often, or RETRY after a failed one. */
	private static final long INTERVAL = 6 * 3600_000L, RETRY = 5 * 60_000L;
	private static final int JOB = 4101;

	private final Identity identity;
	volatile String status = "";
	private boolean busy;
	/** When the last check failed; volatile, as the check's own thread sets it. */
	private volatile long attempted;

	PublicMembership(Identity identity) { this.identity = identity; }

	static HttpsURLConnection connection(String path, Network network) throws Exception {
		URL url = new URL(Brand.ORIGIN + path);
		HttpsURLConnection c = (HttpsURLConnection) (network != null
				? network.openConnection(url, Proxy.NO_PROXY) : url.openConnection(Proxy.NO_PROXY));
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000); c.setReadTimeout(10000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		return c;
	}

	private void count(String key, long amount) {
		synchronized (identity.state) {
			identity.state.edit().putLong(key, identity.state.getLong(key, 0L) + amount).apply();
		}
	}

	JSONObject post(String path, JSONObject body) throws Exception {
		byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpsURLConnection c = connection(path, null);
		try {
			c.setRequestProperty("Content-Type", "application/json");
			c.setFixedLengthStreamingMode(out.length);
			count("httpCalls", 1);
			try (OutputStream os = c.getOutputStream()) { os.write(out); }
			count("httpTx", out.length);
			int code = c.getResponseCode();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
			}
			count("httpRx", bytes.size());
			String text = bytes.toString("UTF-8").trim();
			JSONObject reply = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
			if (code == 200) return reply;
			if (reply.optBoolean("revoked")) {
				// The service names what it revoked, so member() refuses it from now on as well.
				SharedPreferences.Editor e = identity.state.edit();
				record(reply.optJSONObject("revocations") == null ? new JSONObject() : reply.getJSONObject("revocations"), e);
				e.apply();
				throw new Revoked("Membership revoked");
			}
			if (!reply.optString("message").isEmpty()) throw new ServiceMessage(reply.getString("message"));
			throw new IOException("The membership service returned " + code + ". Retry later.");
		} finally {
			c.disconnect();
		}
	}

	/**
	 * The certificate must be signed by the issuer and both must be valid now. An online issuer
	 * must itself be signed by the bundled online root; otherwise the issuer is the bundled members
	 * certificate.
	 */
	void validate(X509Certificate c, X509Certificate issuer, boolean online) throws Exception {
		X509Certificate root = identity.asset(online ? "online-root.cer" : "members.cer");
		if (online) {
			if (!issuer.getIssuerX500Principal().equals(root.getSubjectX500Principal()))
				throw new CertificateException("Issuer is not from the membership service");
			issuer.verify(root.getPublicKey());
		} else if (!issuer.equals(root)) {
			throw new CertificateException("Unknown membership issuer");
		}
		if (!c.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
			throw new CertificateException("Certificate was not issued by its issuer");
		c.verify(issuer.getPublicKey());
		issuer.checkValidity();
		c.checkValidity();
	}

	/** Returns the fingerprint of the issuer that the peer's chain was checked against. */
	String checkPeer(X509Certificate peer, X509Certificate issuer) throws Exception {
		X509Certificate members = identity.asset("members.cer");
		boolean online = issuer != null && !issuer.equals(members);
		X509Certificate used = online ? issuer : members;
		validate(peer, used, online);
		return PeerChannel.fingerprint(used);
	}

	private Set<String> revoked() {
		return identity.state.getStringSet("revoked", new HashSet<>());
	}

	/** Adds the fingerprints listed under "fingerprints" to the stored revocations. */
	void record(JSONObject revocations, SharedPreferences.Editor e) {
		Set<String> all = new HashSet<>(revoked());
		JSONArray list = revocations.optJSONArray("fingerprints");
		for (int i = 0; list != null && i < list.length(); i++) all.add(list.optString(i));
		e.putStringSet("revoked", all);
	}

	void checkAllowed(String... fingerprints) throws Revoked {
		Set<String> revoked = revoked();
		for (String fingerprint : fingerprints)
			if (!fingerprint.isEmpty() && revoked.contains(fingerprint)) throw new Revoked("Membership revoked");
	}

	/**
	 * Starts the membership check on a background thread and returns whether it did. Unforced, it
	 * runs only for a member whose last check is older than INTERVAL and, after a failed one, when
	 * RETRY has passed. done runs when it ends.
	 */
	boolean refresh(boolean force, Runnable done) {
		synchronized (this) {
			long last = identity.state.getLong("checkedAt", 0L), now = System.currentTimeMillis();
			if (busy || !identity.state.contains("member")
					|| (!force && (now - last < INTERVAL || now - attempted < RETRY))) return false;
			busy = true;
		}
		status = "Checking…";
		new Thread(() -> {
			try {
				JSONObject reply = identity.accountCall("membership", new JSONObject());
				identity.install(reply);
				identity.state.edit().putLong("checkedAt", System.currentTimeMillis()).apply();
				status = "Checked " + DateFormat.getDateTimeInstance().format(new Date());
			} catch (Revoked e) {
				attempted = System.currentTimeMillis();
				status = "Revoked";
			} catch (Exception e) {
				attempted = System.currentTimeMillis();
				status = e.getMessage() == null ? "Membership service unavailable" : e.getMessage();
			} finally {
				synchronized (this) { busy = false; }
				if (done != null) done.run();
			}
		}, "Zennero-membership").start();
		return true;
	}

	/** Schedules RenewalJob to run the membership check on any network twice a day. */
	void schedule() {
		Context context = identity.context;
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
		scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, RenewalJob.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPeriodic(INTERVAL * 2).setPersisted(false).build());
	}
}
