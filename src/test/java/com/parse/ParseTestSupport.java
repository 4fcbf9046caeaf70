package com.parse;

/**
 * Lives in package com.parse to reach the SDK's package-private state.
 */
public final class ParseTestSupport {
    private ParseTestSupport() {
    }

    /**
     * Logs the user out and drops the SDK's static state, so that the next test's
     * Parse.initialize binds to that test's Application and data folder instead of only logging
     * "Parse is already initialized". This is Parse.destroy() without its call to the eventually
     * queue's onDestroy, which throws under Robolectric: Robolectric grants no permission, so
     * without ACCESS_NETWORK_STATE the queue was made with no connectivity listener or thread.
     */
    public static void reset() {
        ParseUser.logOut();
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
