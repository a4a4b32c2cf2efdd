/*
 * Keeps peer sessions running as a foreground service and holds no state beyond the shared hub.
 * Each start either handles the notification's Stop action, or posts an ongoing notification and
 * promotes itself. Promotion sets hub.backgroundActive, which lets PeerHub.ended stop the service
 * once the last session goes.
 */
package org.zennero.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PeerService extends Service {
	private PeerHub hub;

	@Override
	public void onCreate() {
		super.onCreate();
		hub = PeerHub.get(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "stop".equals(intent.getAction())) {
			// Clears the background setting before closing sessions, so a later start does not
			// keep the service alive.
			hub.prefs.edit().putBoolean("background", false).apply();
			hub.close("Background communication stopped");
			stopSelf();
			return START_NOT_STICKY;
		}
		var manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel("peers", "Peer connections",
				NotificationManager.IMPORTANCE_LOW));
		var open = PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
				PendingIntent.FLAG_IMMUTABLE);
		var stop = PendingIntent.getService(this, 1,
				new Intent(this, PeerService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
		var notice = new Notification.Builder(this, "peers")
				.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("District Signal peer connections")
				.setContentText("Approved peer connections are active").setContentIntent(open)
				.setOngoing(true)
				.addAction(android.R.drawable.ic_delete, "Stop", stop).build();
		// startForeground can throw when the platform refuses; the flag and notice then record
		// that, and the service stops.
		try {
			startForeground(41, notice);
			hub.backgroundActive = true;
		} catch (RuntimeException e) {
			hub.backgroundActive = false;
			hub.notice = "Android declined background communication";
			stopSelf();
			return START_NOT_STICKY;
		}
		// The service is promoted first, then stopped at once if no session is open or background
		// use is turned off.
		if (hub.sessions.isEmpty() || !hub.prefs.getBoolean("background", false))
			stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		hub.backgroundActive = false;
		// While the app is in the foreground, sessions outlive the service.
		if (!hub.foreground)
			hub.close("Background service ended");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
