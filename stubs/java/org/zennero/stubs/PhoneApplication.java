/*
 * The application Robolectric runs each phone under (robolectric.properties names it). Like a
 * phone's system, it provides the AndroidKeyStore before the app's code runs; the app itself names
 * no application class. With the phone.wifi setting it is on that Wi-Fi network, with phone.bluetooth
 * its Bluetooth radio is on and paired (see Radios). Its KeyguardManager reports a secure screen
 * lock (PIN, pattern or password), as a phone with one set does, unless phone.screenlock is "none".
 */
package org.zennero.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;

import java.util.Arrays;

public final class PhoneApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        if (System.getProperty("phone.wifi") != null) Radios.wifi(System.getProperty("phone.wifi"));
        shadowOf((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).setIsDeviceSecure(!"none".equals(System.getProperty("phone.screenlock")));
        String[] bluetooth = System.getProperty("phone.bluetooth", "").split(",");
        if (!bluetooth[0].isEmpty()) Radios.bluetooth(bluetooth[0], Arrays.copyOfRange(bluetooth, 1, bluetooth.length));
    }
}
