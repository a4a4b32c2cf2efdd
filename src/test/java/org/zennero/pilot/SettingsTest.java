/*
 * Robolectric test that walks one enrolled member through every settings category by tapping
 * on-screen labels. After each change it checks either the visible texts or the value stored in
 * Main's settings. The steps share one phone and run in order. Because the theme change recreates
 * Main, the local main is fetched again, and every later step uses that new instance.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String PEER = "ab".repeat(32);

    @Test public void everyCategoryShowsAndChangesItsSettings() throws Exception {
        Phone phone = Members.enrolled("Ann");
        Main main = phone.main.get();
        phone.tap("Profile").tap("Settings").tap("Account");
        assertTrue(phone.texts().containsAll(List.of("Personal nicknames", "Edit profile", "Check membership now")));

        // Appearance: the theme change recreates Main, which comes back on Appearance in the light theme.
        phone.tap("All settings").tap("Appearance").tap("Theme · Dark").tap("Light");
        // Different instance means the light theme took effect by recreating the activity, not by
        // updating the old one in place.
        assertNotSame(main, phone.main.get());
        main = phone.main.get();
        assertEquals("Settings · Appearance", main.current);
        assertTrue(main.light && phone.texts().contains("Theme · Light"));
        // A hidden shortcut leaves the bottom navigation and appears in Profile.
        phone.tap("Create").tap("Profile");
        // Exactly one "Create" on screen means the label moved out of the bottom navigation
        // instead of showing in both places.
        assertEquals(1, Collections.frequency(phone.texts(), "Create"));
        phone.tap("Create");
        assertEquals("Create", main.current);

        phone.tap("Profile").tap("Settings").tap("Privacy and Security").tap("Share profile name with connected peers");
        // The default false makes this pass only if the toggle stored true.
        assertTrue(phone.texts().contains("App Lock") && main.settings.getBoolean("profileEnabled", false));
        phone.tap("All settings").tap("Social").tap("Chronological feed");
        assertFalse(phone.texts().contains("Saved posts"));
        phone.tap("All settings").tap("Feed Preferences");
        assertTrue(phone.texts().contains("Posts from everyone you follow are shown normally."));
        phone.tap("All settings").tap("Messaging").tap("Queued message lifetime · 24 hours").tap("6 hours");
        assertTrue(phone.texts().contains("Queued message lifetime · 6 hours"));

        // Connections: a refused Bluetooth permission turns Bluetooth off again.
        phone.tap("All settings").tap("Connections").tap("Bluetooth Classic");
        // Answers the pending permission request with a refusal.
        phone.permit(false);
        assertTrue(phone.texts().contains("Bluetooth permission was declined"));
        // The default is true, so a missing key would fail here; the refusal must have stored
        // false.
        assertFalse(main.settings.getBoolean("Bluetooth", true));

        phone.tap("All settings").tap("Observations").tap("Observations");
        assertFalse(phone.texts().contains("Share selected observation copies"));
        assertEquals(1, Collections.frequency(phone.texts(), "Observations"));
        phone.tap("All settings").tap("Notifications").tap("Android notification settings");
        // The row hands off to Android's own notification page through an intent with this action
        // rather than opening an in-app screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        phone.tap("All settings").tap("Storage and Data").tap("Minimum battery · 0%").tap("20%");
        assertTrue(phone.texts().contains("Minimum battery · 20%"));
        phone.tap("All settings").tap("Invitations");
        assertTrue(phone.texts().contains("Invite a Friend"));

        // Advanced: trusted forwarding lists the directly connected peers to trust.
        main.mail.peer(PEER, "Bob");
        phone.tap("All settings").tap("Advanced").tap("Use trusted forwarding").tap("Trusted forwarding peers")
                .tap("Member 1 · " + PEER.substring(0, 12));
        // The key is "trust." plus the peer id, and the default false requires an explicit true.
        assertTrue(main.settings.getBoolean("trust." + PEER, false));
        // back() leaves the peer list so that "All settings" is reachable again.
        phone.back().tap("All settings").tap("About");
        assertTrue(phone.texts().contains("District Signal 0.8.0-test"));
    }
}
