// Stand-in for Google Play services' GoogleApiAvailability: Play services always count as
// available, so the availability check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed SUCCESS; the real call checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Only asked about failures, which this stand-in never reports.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
