/*
 * Checks that each back press leads one screen up to its parent, and that back from the top screen
 * finishes the activity. The check runs before enrollment and again for an enrolled member.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    static void backTo(Phone phone, String... screens) {
        // Each name is the screen title expected after one more back press, in the given order.
        for (String screen : screens) assertEquals(screen, phone.back().main.get().current);
    }

    @Test public void backLeadsFromEachScreenToItsParent() throws Exception {
        Phone fresh = new Phone().start().tap("Advanced Enrollment");
        backTo(fresh, "Create your account");
        fresh.back();
        assertTrue(fresh.main.get().isFinishing());

        Phone phone = Members.enrolled("Ann");
        // Registers a peer with a fixed 64-hex-character fingerprint, so the Friends and Messages
        // screens have an entry to open.
        phone.main.get().mail.peer("ab".repeat(32), "Bob");
        backTo(phone, "Profile", "Home");
        phone.tap("Profile").tap("Settings").tap("Feed Preferences").tap("My linked devices");
        backTo(phone, "Settings · Feed Preferences", "Settings", "Profile");
        phone.tap("Friends").tap("Member 1");
        backTo(phone, "Friends", "Profile");
        for (String screen : new String[] { "Connections", "Groups", "Saved Posts", "Invite a Friend" }) {
            phone.tap(screen);
            backTo(phone, "Profile");
        }
        phone.tap("Messages").tap("Member 1");
        backTo(phone, "Messages", "Home");
        phone.tap("Create");
        backTo(phone, "Home");
        phone.tap("Profile").tap("Edit profile");
        // Edit profile is opened from Profile, yet back from it returns straight to Home.
        backTo(phone, "Home");
        phone.back();
        assertTrue(phone.main.get().isFinishing());
    }
}
