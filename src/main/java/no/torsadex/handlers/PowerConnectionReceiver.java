/*
 * Reports device status to the web service on every broadcast it receives. In the Welfare build
 * flavor it also reacts to dock events by starting the home activity or informing the app's GUI.
 */
package no.torsadex.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.torsadex.Global;
import no.torsadex.activities.BaseActivity;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.smartly.BuildConfig;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Global.getWebServiceCom().sendReportDeviceStatus();

            // In the Welfare flavor, force-open application UI when docked
            if (BuildConfig.FLAVOR.equals("Welfare") && intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                // A missing extra counts as undocked, and any other dock state counts as docked.
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
                boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;

                BaseActivity foreground = Global.getCurrentActivity();

                if (isDocked) {
                    // Only force-open our Gui when placed in dock
                    if (foreground instanceof Gui2Activity) {
                        ((Gui2Activity)foreground).handleDockStatusChange(true);
                    } else {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is required when an activity is started from a receiver's
                        // non-activity context.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startMain);
                    }
                } else {
                    // Tell the GUI that the device was removed from dock
                    if (foreground instanceof Gui2Activity) {
                        ((Gui2Activity)foreground).handleDockStatusChange(false);
                    }
                }
            }
        }
    }
}
