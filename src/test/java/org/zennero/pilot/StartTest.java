/*
 * Robolectric checks of what a new install and an enrolled member see at launch, and of the round
 * trip between Main and the Observations activity.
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
public class StartTest {
    @Test public void launcherOpensEnrollmentWithoutNavigation() {
        Phone phone = new Phone().start();
        assertEquals("Create your account", phone.main.get().current);
        assertTrue(phone.texts().contains("Create account and join"));
        // Before enrollment, the navigation entries such as Observations are absent.
        assertFalse(phone.texts().contains("Observations"));
        // getIdentifier returns 0 when no such drawable exists, and getDrawable then throws, so
        // this also checks that the resource is packaged.
        assertTrue(phone.main.get().getDrawable(phone.main.get().getResources()
                .getIdentifier("zennero", "drawable", "org.zennero.pilot")) != null);
    }

    @Test public void observationsOpenFromNavigationForAMember() throws Exception {
        Phone phone = Members.enrolled("Ann");
        phone.tap("Observations");
        assertTrue(phone.top() instanceof Observations);
        phone.await("Unlock observations").tap("Back to District Signal");
        assertTrue(phone.top() instanceof Main);
        // Returning from Observations lands Main on Connections.
        assertEquals("Connections", phone.main.get().current);
    }
}
