/*
 * Drives the App Lock settings on a Robolectric phone stub. Once a secret is enabled, the unlock
 * screen appears each time the phone comes back from home. A wrong secret is refused, and after
 * five failures even the right one is held off. Disabling needs the current secret, and a
 * too-short new secret is refused before a valid one is accepted.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zennero.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Types the secret, taps Unlock and waits for the given result text, then returns the same
     * phone so calls can chain.
     */
    static Phone unlock(Phone phone, String secret, String result) {
        return phone.type("PIN or password", secret).tap("Unlock").await(result);
    }

    @Test public void pinGatesTheAppOnReturnAndBacksOffAfterFiveFailures() throws Exception {
        Phone phone = Members.enrolled("Ann");
        phone.tap("Profile").tap("Settings").tap("Privacy and Security").tap("App Lock")
                .type("New PIN or password", "246810").type("Confirm PIN or password", "246810").tap("Enable").await("App Lock enabled.");
        assertFalse(phone.texts().contains("Unlock District Signal"));

        phone.home().await("Unlock District Signal");
        unlock(phone, "135790", "Incorrect PIN or password.");
        // A correct secret shows no message to wait for, so this polls until the unlock screen's
        // text is gone.
        OnlineMembershipTest.until(phone.type("PIN or password", "246810").tap("Unlock"), () -> !phone.texts().contains("Unlock District Signal"));

        phone.home().await("Unlock District Signal");
        for (int i = 0; i < 5; i++) unlock(phone, "135790", "Incorrect PIN or password.");
        // After five failures even the right PIN waits.
        unlock(phone, "246810", "Wait before trying again.");
        // The sixth attempt used the correct secret but got the wait message, so the lock must
        // still be showing.
        assertTrue(phone.texts().contains("Unlock District Signal"));
    }

    @Test public void disablingNeedsTheCurrentPin() throws Exception {
        Phone phone = Members.enrolled("Ann");
        phone.tap("Profile").tap("Settings").tap("Privacy and Security").tap("App Lock")
                .type("New PIN or password", "2468").type("Confirm PIN or password", "2468").tap("Enable");
        // Four characters is below the six-character minimum that the message names, so enabling
        // is refused and the fields are typed again.
        assertTrue(phone.texts().contains("Enter matching secrets of 6–128 characters."));
        phone.type("New PIN or password", "246810").type("Confirm PIN or password", "246810").tap("Enable").await("App Lock enabled.");
        phone.tap("App Lock").type("Current PIN or password", "135790").tap("Disable").await("Incorrect PIN or password.");
        phone.type("Current PIN or password", "246810").tap("Disable").await("App Lock disabled.");
        phone.home();
        assertFalse(phone.texts().contains("Unlock District Signal"));
        // After disabling, returning from home lands on the Privacy and Security screen instead of
        // the lock.
        assertEquals("Settings · Privacy and Security", phone.main.get().current);
    }
}
