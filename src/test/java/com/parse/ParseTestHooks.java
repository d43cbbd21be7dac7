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

    /**
     * Parse.initialize makes its offline queue on a background thread; made then after the test's
     * end, when the permissions are reset, the queue has no connectivity notifier and destroy
     * fails. Made here, the background start finds it.
     */
    public static void startEventuallyQueue() {
        Parse.getEventuallyQueue();
    }

    /**
     * Sends Parse's requests to another server from now on (until the next Parse.initialize), and
     * retries failed ones after initialRetryDelay ms and more (Parse's default: 1000).
     */
    public static void setServer(String url, long initialRetryDelay) throws java.net.MalformedURLException {
        ParseRESTCommand.server = new java.net.URL(url);
        ParseRequest.setDefaultInitialRetryDelay(initialRetryDelay);
    }

    public static void disableAutomaticUser() {
        ParseUser.disableAutomaticUser();
    }
}
