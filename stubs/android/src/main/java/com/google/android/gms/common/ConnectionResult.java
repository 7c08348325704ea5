// Stand-in for Google Play services' ConnectionResult: only the SUCCESS result code the app
// compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
