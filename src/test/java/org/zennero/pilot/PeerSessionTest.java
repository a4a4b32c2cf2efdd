/*
 * Runs two whole phone processes, Ann and Bob, in separate network namespaces with fixed Wi-Fi and
 * Bluetooth addresses, and drives them with scripted "tap", "type", "pick" and "wait" steps.
 * phones enrolls both and enables the Wi-Fi and Bluetooth Classic transports, and end closes the
 * processes and drops the namespaces. Tests run in name order, so bluetoothSession runs before
 * wifiSession on the same two processes and keeps state such as Member 1 and earlier messages.
 * Awaited texts include patterns such as "\n[^\n]*delivered", and await returns the screen text
 * that tests assert on.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.zennero.stubs.PhoneProcess;

/** Two phones, each its own process, on a Wi-Fi of two network namespaces and paired by Bluetooth. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeerSessionTest {
    /**
     * Both Wi-Fi addresses share one /24, and each Bluetooth address is the one the other phone
     * lists as paired.
     */
    static final String ANN_WIFI = "10.201.5.1", BOB_WIFI = "10.201.5.2", ANN_BT = "02:00:00:00:05:01", BOB_BT = "02:00:00:00:05:02";
    static PhoneProcess ann, bob;

    @BeforeClass public static void phones() throws Exception {
        // Creates the two namespaces on that /24 so the phones reach each other by IPv4.
        PhoneProcess.network("dsig-a", ANN_WIFI + "/24", "dsig-b", BOB_WIFI + "/24");
        // Each phone's Bluetooth property holds its own address, then the paired phone's name and
        // address, which Bob later taps as "Ann phone · " plus the address.
        ann = new PhoneProcess("ann", "dsig-a", "phone.wifi=" + ANN_WIFI + "/24", "phone.bluetooth=" + ANN_BT + ",Bob phone=" + BOB_BT);
        bob = new PhoneProcess("bob", "dsig-b", "phone.wifi=" + BOB_WIFI + "/24", "phone.bluetooth=" + BOB_BT + ",Ann phone=" + ANN_BT);
        for (PhoneProcess phone : new PhoneProcess[] { ann.enroll("Ann"), bob.enroll("Bob") })
            phone.does("tap Enable transports in Settings", "tap Local Wi-Fi", "tap Bluetooth Classic", "tap Open Connections");
    }

    /**
     * Null checks cover a setup that failed before both processes existed.
     */
    @AfterClass public static void end() throws Exception {
        if (ann != null) ann.close();
        if (bob != null) bob.close();
        PhoneProcess.drop("dsig-a", "dsig-b");
    }

    static void message(PhoneProcess from, PhoneProcess to, String text) throws Exception {
        // The sender waits for a line containing "delivered" right after the text; the receiver
        // only needs the text on screen.
        from.does("tap Messages", "tap Member 1", "type Write a message=" + text, "tap Send message").await(text + "\n[^\n]*delivered");
        to.does("tap Messages", "tap Member 1").await(text);
    }

    @Test public void bluetoothSession() throws Exception {
        ann.does("tap Profile", "tap Connections", "tap Wait on Bluetooth");
        // Bob connects by picking Ann from the paired list while Ann waits, and the link must
        // reach Authenticated.
        bob.does("tap Profile", "tap Connections", "tap Choose paired phone", "tap Ann phone · " + ANN_BT).await("Link · Authenticated · Bluetooth · Ann");
        message(bob, ann, "Hello Ann");
        ann.does("tap Create", "tap Choose audience", "tap Member 1", "type Write a post=Market day on Friday", "tap Share post")
                .await("Market day on Friday\n[^\n]*delivered");
        bob.does("tap Home").await("Market day on Friday");
        // With automatic sync off the item waits for Sync once.
        bob.does("tap Profile", "tap Settings", "tap Messaging", "tap Automatically send queued items", "tap Messages", "tap Member 1",
                "type Write a message=On demand", "tap Send message", "wait 4").await("On demand\n[^\n]*queued");
        // Sync once must empty the queue.
        String screen = bob.does("tap Profile", "tap Connections", "tap Sync once").await("Queued · 0");
        // A last exchange must be recorded and the Bluetooth counters must not read 0 / 0.
        assertTrue(screen, screen.contains("Sync · manual · Last exchange") && !screen.contains("Last exchange none"));
        assertFalse(screen, screen.contains("Bluetooth · 0 / 0"));
        bob.does("tap Disconnect").await("Link · Disconnected by you");
        ann.does("tap Profile", "tap Connections").await("Link · Disconnected · ");
        // Turns automatic sending back on so wifiSession starts with it enabled.
        bob.does("tap Profile", "tap Settings", "tap Messaging", "tap Automatically send queued items");
    }

    @Test public void wifiSession() throws Exception {
        // "wait 2" gives Ann's listener time to open before Bob dials her address.
        ann.does("tap Profile", "tap Connections", "tap Wait on Wi-Fi", "wait 2");
        bob.does("tap Profile", "tap Connections", "type Other phone’s Wi-Fi IPv4 address=" + ANN_WIFI, "tap Connect by Wi-Fi")
                .await("Link · Authenticated · Wi-Fi · Ann");
        message(ann, bob, "Hi Bob");
        File picture = new File("target/picture.png");
        // A blank 96×64 PNG in target is the photograph and later the profile picture.
        ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", picture);
        ann.does("tap Create", "tap Add photograph", "pick " + picture.getAbsolutePath()).await("Photograph ready to share.");
        ann.does("tap Choose audience", "tap Member 1", "type Write a post=Fresh bread", "tap Share post").await("Fresh bread\n[^\n]*delivered");
        bob.does("tap Home").await("Fresh bread");
        bob.does("tap Shared photograph", "tap React to post", "tap Open discussion", "type Write a comment=See you there", "tap Send comment");
        // The line "1 reaction" followed by Bob's comment shows both reached Ann.
        ann.does("tap Home", "tap Open discussion").await("1 reaction\nMember 1 · See you there", "tap Refresh discussion");
        // Profile name, bio and picture.
        ann.does("tap Profile", "tap Settings", "tap Privacy and Security", "tap Share profile name with connected peers", "tap Edit profile",
                "type Display name=Ann Lee", "type Biography (optional)=Baker on Main Street", "tap Save profile",
                "tap Profile", "tap Profile picture", "tap Choose picture", "pick " + picture.getAbsolutePath()).await("Profile picture saved.");
        // Bob sees "Ann Lee" because Ann turned on sharing her profile name with connected peers.
        bob.await("Ann Lee", "tap Profile", "tap Friends");
        String profile = bob.does("tap Ann Lee").await("Baker on Main Street");
        assertFalse(profile, profile.contains("\nA\n"));
        String screen = bob.does("tap Profile", "tap Connections").await("Link · Authenticated · Wi-Fi");
        assertFalse(screen, screen.contains("Wi-Fi · 0 / 0"));
        // Linked devices: a code from one phone links the other, then rules and nicknames follow.
        Matcher code = Pattern.compile("[0-9A-F]{4}(-[0-9A-F]{4}){4}").matcher(ann.does("tap Profile", "tap Settings", "tap Feed Preferences",
                "tap My linked devices", "tap Member 1", "tap Create code").show());
        assertTrue(code.find());
        bob.does("tap Profile", "tap Settings", "tap Feed Preferences", "tap My linked devices", "tap Ann Lee", "tap Enter code",
                "type Device linking code=" + code.group(), "tap Link").await("Ann Lee · Linked", "tap Refresh");
        ann.does("tap OK").await("Member 1 · Linked", "tap Refresh");
        ann.does("tap Profile", "tap Friends", "tap Member 1", "tap Post visibility", "tap Minimize posts", "tap Personal nickname",
                "type Private nickname=Bobby", "tap Save");
        bob.await("Minimize posts", "tap Profile", "tap Settings", "tap Feed Preferences");
        bob.await("\nBobby\n", "tap Profile", "tap Settings", "tap Feed Preferences", "tap My linked devices", "tap Personal nicknames");
        // Blocking the member ends the session.
        bob.does("tap Profile", "tap Friends", "tap Ann Lee", "tap Post visibility", "tap Block", "tap Block", "tap Profile", "tap Connections")
                .await("Link · Disconnected");
        // Ann's side must also show the disconnect.
        ann.does("tap Profile", "tap Connections").await("Link · Disconnected · ");
    }
}
