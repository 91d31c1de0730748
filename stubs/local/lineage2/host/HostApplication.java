/*
 * Stand-in for what the device gives the app's process before it starts: the Android keystore.
 * robolectric.properties names it as the application that Robolectric starts, for the tests and
 * for the README's start command alike.
 */
package local.lineage2.host;

import android.app.Application;

public class HostApplication extends Application {
    @Override public void onCreate() {
        AndroidKeyStoreProvider.register();
        super.onCreate();
    }
}
