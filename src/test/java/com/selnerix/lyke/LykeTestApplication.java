package com.selnerix.lyke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseTestHooks;

/**
 * The Application of every Robolectric test: undoes the previous test's one-time start-up, which
 * lives in static state of the same JVM, then starts the app as usual.
 */
public class LykeTestApplication extends LykeApplication {

    @Override
    public void onCreate() {
        // Granted at install on a device; Parse's offline queue needs it to start and to stop.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        if (ParseTestHooks.isInitialized()) {
            ParseTestHooks.destroy();
        }
        ParseTestHooks.disableAutomaticUser();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
        ParseTestHooks.startEventuallyQueue();
    }
}
