/*
 * Checks from the user's side that enabling background use and waiting on Wi-Fi runs the peer
 * service with an ongoing notification, and that its Stop action ends everything. The test flips
 * the setting through Settings, opens one Wi-Fi session, reads the notification, then taps Stop
 * and checks that sessions, notification and setting are all cleared.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class PeerServiceTest {
    @Test public void backgroundServiceShowsSessionsAndItsStopActionEndsThem() throws Exception {
        Phone phone = Members.enrolled("Ann");
        LocalEnrollmentTest.wifi();
        phone.tap("Profile").tap("Settings").tap("Advanced").tap("Keep connected peers active in background")
                .tap("All settings").tap("Connections").tap("Local Wi-Fi").tap("Open Connections").tap("Wait on Wi-Fi").await("Searching nearby");
        PeerHub hub = phone.main.get().hub;
        // Half a second of idle lets the single session reach its waiting state.
        phone.idle(500);
        assertEquals(1, hub.sessions.size());
        assertTrue(phone.main.get().live.getText().toString().contains("Link · Waiting for peer · Wi-Fi"));

        // The phone has created and started PeerService, which shows its ongoing notification.
        assertEquals(List.of("Notification: District Signal peer connections · Approved peer connections are active", "Stop"), phone.notifications());
        // Notification id 41 is read back to check it carries FLAG_ONGOING_EVENT.
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(41);
        assertTrue(hub.backgroundActive && (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Stop ends the sessions, turns background use off and the service stops itself.
        phone.tap("Stop");
        assertTrue(hub.sessions.isEmpty() && phone.notifications().isEmpty() && !hub.backgroundActive);
        // The default is true, so this passes only if false was stored.
        assertFalse(phone.main.get().settings.getBoolean("background", true));
        phone.await("Online");
        assertTrue(phone.main.get().live.getText().toString().contains("Background communication stopped"));
    }
}
