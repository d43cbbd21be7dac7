package com.selnerix.lyke;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseTestHooks;

/**
 * The Application of every Robolectric test: undoes the previous test's one-time start-up, which
 * lives in static state of the same JVM, then starts the app as usual.
 */
public class LykeTestApplication extends LykeApplication {

    @Override
    public void onCreate() {
        if (ParseTestHooks.isInitialized()) {
            ParseTestHooks.destroy();
        }
        ParseTestHooks.disableAutomaticUser();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }
}
