package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.zennero.stubs.Phone;
import org.zennero.stubs.Radios;

@RunWith(RobolectricTestRunner.class)
public class PeerServiceTest {
    @Test public void backgroundServiceShowsSessionsAndItsStopActionEndsThem() throws Exception {
        Phone phone = Members.enrolled("Ann");
        // The phone's Wi-Fi address is this machine's test address for the LAN host.
        Radios.wifi(InetAddress.getByName("enroll.lan.example").getHostAddress() + "/8");
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Keep connected peers active in background")
                .tap("All settings").tap("Connections").tap("Local Wi-Fi").tap("Open Connections").tap("Wait on Wi-Fi").await("Searching nearby");
        PeerHub hub = phone.main.get().links;
        phone.idle(500);
        assertEquals(1, hub.sessions.size());
        assertTrue(phone.main.get().live.getText().toString().contains("Link · Waiting for peer · Wi-Fi"));

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PeerService.class.getName(), started.getComponent().getClassName());
        ServiceController<PeerService> service = Robolectric.buildService(PeerService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
        assertEquals("District Signal peer connections", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(hub.backgroundActive && (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertEquals("Stop", shown.actions[0].title.toString());
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(hub.sessions.isEmpty() && shadowOf(service.get()).isStoppedBySelf());
        assertFalse(phone.main.get().settings.getBoolean("background", true));
        phone.await("Online");
        assertTrue(phone.main.get().live.getText().toString().contains("Background communication stopped"));
    }
}
