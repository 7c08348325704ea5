/*
 * Wraps Android's Log so every message is tagged with a caller-chosen scope and null messages
 * never reach Log. All methods are static and keep no mutable state, so they can be called before
 * Global is set up. Only debug filters by scope, against a list read once from the build config.
 */
package no.torsadex;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import no.torsadex.smartly.BuildConfig;

/**
 * Logging to logcat, tagged with a scope. Usable from any thread and from static code, so it
 * does not depend on Global. Null messages are logged as "null".
 */
public class Debugger {

    private static final String THROWABLE_TAG = "exception";

    /**
     * Built once at class load. split does not trim, so a list written as "a, b" holds " b", which
     * matches only a scope that begins with a space.
     */
    private static final List<String> DEBUG_SCOPES = Arrays.asList(BuildConfig.DEBUG_SCOPES.split(","));

    /**
     * True if scope is one of the comma-separated BuildConfig.DEBUG_SCOPES.
     */
    public static boolean scopeEnabled(String scope) {
        return DEBUG_SCOPES.contains(scope);
    }

    public static void e(String scope, String msg) {
        Log.e(scope, String.valueOf(msg));
    }

    /**
     * t may be null.
     */
    public static void e(Throwable t, String msg) {
        // Every throwable is logged under this one fixed tag, so filtering logcat by a caller's
        // scope will not show these entries.
        Log.e(THROWABLE_TAG, String.valueOf(msg), t);
    }

    public static void w(String scope, String msg) {
        Log.w(scope, String.valueOf(msg));
    }

    public static void i(String scope, String msg) {
        Log.i(scope, String.valueOf(msg));
    }

    public static void d(String scope, String msg) {
        Log.d(scope, String.valueOf(msg));
    }

    public static void v(String scope, String msg) {
        Log.v(scope, String.valueOf(msg));
    }

    public static void wtf(String scope, String msg) {
        Log.wtf(scope, String.valueOf(msg));
    }

    /**
     * Logs only if the scope is enabled.
     */
    public static void debug(String scope, String msg) {
        // The other methods log whatever the scope list says; only this one checks it.
        if (scopeEnabled(scope)) {
            Log.d(scope, String.valueOf(msg));
        }
    }
}
