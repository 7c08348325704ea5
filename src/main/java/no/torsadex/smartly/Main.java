/*
 * On application start, sets up crash reporting through Fabric and then initializes Global with
 * the application context.
 */
package no.torsadex.smartly;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import no.torsadex.Global;

public class Main extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Global.initInstance(getApplicationContext());
    }
}
