/*
 * The application Robolectric runs each phone under (robolectric.properties names it). Like a
 * phone's system, it provides the AndroidKeyStore before the app's code runs; the app itself names
 * no application class.
 */
package org.zennero.stubs;

import android.app.Application;

public final class PhoneApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
