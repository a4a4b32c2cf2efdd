/*
 * The application Robolectric runs each phone under (robolectric.properties names it). Like a
 * phone's system, it provides the AndroidKeyStore before the app's code runs; the app itself names
 * no application class. With the phone.wifi setting it is on that Wi-Fi network, with phone.bluetooth
 * its Bluetooth radio is on and paired (see Radios).
 */
package org.zennero.stubs;

import android.app.Application;

public final class PhoneApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        if (System.getProperty("phone.wifi") != null) Radios.wifi(System.getProperty("phone.wifi"));
        String bluetooth = System.getProperty("phone.bluetooth");
        if (bluetooth != null) Radios.bluetooth(bluetooth.split(",")[0], bluetooth.split(",")[1]);
    }
}
