package com.parse;

/**
 * Opens Parse's package-private reset methods to the tests, so that the new Application of each
 * Robolectric test can initialise Parse again in the same JVM.
 */
public final class ParseTestHooks {

    private ParseTestHooks() {
    }

    public static boolean isInitialized() {
        return Parse.isInitialized();
    }

    public static void destroy() {
        Parse.destroy();
    }

    public static void disableAutomaticUser() {
        ParseUser.disableAutomaticUser();
    }
}
