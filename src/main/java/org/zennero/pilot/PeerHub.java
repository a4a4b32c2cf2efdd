/*
 * Coordinates every peer session for the process, and get builds it once from the application
 * context. start checks a request against settings, the session cap, duplicates and policy, then
 * adds a Links session. That session later calls authenticated once the peer is known and ended
 * when it stops. sessions is a copy-on-write list, so close, disable, sync and describe can
 * iterate while sessions remove themselves. notice holds the latest message for describe, and
 * backgroundActive lets the last ended session stop PeerService.
 */
package org.zennero.pilot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class PeerHub {
	static final int MAX_SESSIONS = 4;
	private static PeerHub instance;

	/**
	 * Synchronized so two first callers cannot build two hubs; the hub keeps only the application
	 * context.
	 */
	static synchronized PeerHub get(Context context) {
		if (instance == null)
			instance = new PeerHub(context.getApplicationContext());
		return instance;
	}

	final Context context;
	final SharedPreferences prefs;
	final Identity identity;
	final Mail mail;
	final Forwarding forwarding;
	final OperatorMailbox mailbox;
	final WifiTransport wifi;
	final BluetoothTransport bluetooth;
	final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
	final List<Links> sessions = new CopyOnWriteArrayList<>();
	volatile String notice = "Disconnected", lastSync = "";
	volatile boolean foreground, backgroundActive;

	private PeerHub(Context context) {
		this.context = context;
		identity = new Identity(context);
		mail = new Mail(context);
		forwarding = new Forwarding(this);
		mailbox = new OperatorMailbox(this);
		wifi = new WifiTransport(context);
		bluetooth = new BluetoothTransport(context);
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	void checkPolicy(String path) throws IOException {
		// A threshold of 0, the default, turns the battery check off. With a threshold of 20 and a
		// capacity of 15, the request is refused.
		var threshold = prefs.getInt("minBattery", 0);
		if (threshold > 0 && ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
				.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) < threshold)
			throw new IOException("Paused at the configured battery threshold");
		if ("Wi-Fi".equals(path) && prefs.getBoolean("unmetered", false)) {
			var connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			var network = wifi.wifi();
			// With no Wi-Fi network or no capabilities, the unmetered check fails, so an unknown
			// network never passes.
			var capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
			if (capabilities == null || !capabilities.hasCapability(
					NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
				throw new IOException("Unmetered Wi-Fi required by Settings");
		}
	}

	void start(String path, boolean accept, String address) {
		// The path string doubles as the preference key that enables the transport; checkPolicy
		// also compares it with "Wi-Fi".
		if (!prefs.getBoolean(path, false)) {
			notice = "Transport is disabled";
			return;
		}
		if (sessions.size() >= MAX_SESSIONS) {
			notice = "Four peer sessions are already open";
			return;
		}
		// A listening request duplicates a listener on the same path that has no peer yet. An
		// outgoing request duplicates one on the same path with the same target address.
		for (var existing : sessions)
			if (existing.path.equals(path) && existing.host == accept
					&& (accept ? existing.peerId.isEmpty()
							: existing.target.equals(address))) {
				notice = accept ? "Already waiting on " + path
						: "Already connecting or connected to this address";
				return;
			}
		try {
			checkPolicy(path);
		} catch (IOException e) {
			notice = e.getMessage();
			return;
		}
		// The session joins the list before it starts, so it counts toward the cap and is reached
		// by close and disable at once.
		var session = new Links(this, accept, address);
		sessions.add(session);
		notice = "";
		session.start(path, accept, address);
	}

	/**
	 * Synchronized so two sessions that reach the same peer cannot both pass the duplicate check.
	 * A session already removed from the list is refused.
	 */
	synchronized void authenticated(Links links, String peerId, String label) throws IOException {
		if (!sessions.contains(links))
			throw new IOException("Connection cancelled");
		for (var existing : sessions)
			if (existing != links && peerId.equals(existing.peerId))
				throw new IOException("Peer already connected");
		links.peerLabel = label;
		links.peerId = peerId;
		mail.peer(peerId, label);
		// The first peer ever seen, or the remembered one, becomes the chosen peer; any other peer
		// leaves the choice unchanged.
		if (prefs.getString("lastPeer", "").isEmpty() || peerId.equals(prefs.getString("lastPeer", "")))
			choose(peerId, label);
	}

	void choose(String peerId, String label) {
		prefs.edit().putString("lastPeer", peerId).putString("lastLabel", label).apply();
	}

	void ended(Links links, String message) {
		sessions.remove(links);
		notice = message;
		// The service is stopped only when it is running and the last session has left.
		if (sessions.isEmpty() && backgroundActive)
			context.stopService(new Intent(context, PeerService.class));
	}

	void close(String message) {
		for (var session : sessions)
			session.close(message);
		notice = message;
	}

	void disable(String path) {
		for (var session : sessions)
			if (path.equals(session.path))
				session.close(path + " disabled");
	}

	/**
	 * Sets manual on every session that has a peer, and returns false when no session has one yet.
	 */
	boolean sync() {
		var found = false;
		for (var session : sessions)
			if (!session.peerId.isEmpty()) {
				found = true;
				session.manual = true;
			}
		return found;
	}

	String describe() {
		var status = new StringBuilder();
		for (var session : sessions) {
			if (status.length() > 0)
				status.append("\n");
			status.append(session.status).append(" · ").append(session.path);
			if (!session.peerId.isEmpty())
				status.append(" · ").append(session.peerLabel).append(" · ")
						.append(session.peerId.substring(0, 12));
		}
		if (!notice.isEmpty())
			status.append(status.length() == 0 ? "" : "\n").append(notice);
		return status.toString();
	}
}
