// Stand-in for Crashlytics: the kit object handed to Fabric.with and logException, which
// reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    /**
     * Drops the throwable, where Crashlytics would report it as non-fatal.
     */
    public static void logException(Throwable throwable) {
    }
}
