/*
 * Robolectric shadow for android.os.SystemClock, named in robolectric.properties: on a phone,
 * SystemClock.sleep blocks the calling thread for that long. Robolectric's paused clock only moves
 * its own time on, so a background loop that paces itself with sleep (the peer session) would
 * spin; here threads other than the main one really sleep, and the main thread keeps
 * Robolectric's behaviour.
 */
package org.zennero.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowThreadSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) ShadowPausedSystemClock.sleep(millis);
        else try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
