/*
 * Handles the result of raising server event 966 for a Gui2Activity. Success is ignored. A failure
 * posts telemetry and, after 600000 ms (10 minutes), raises the event again with a new listener
 * unless the status was 404 or either of the activity's channels has become REMOTE.
 */
package no.torsadex.activities;

import android.support.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

import no.torsadex.Global;
import no.torsadex.com.Com;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.rest.request.TelemetryMessage;

class RaiseMalfunctionAlertListener extends TorsadexWebServiceCom.ResultListener {

    final Gui2Activity activity;

    RaiseMalfunctionAlertListener(final Gui2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(@NonNull Object response) {

    }

    @Override
    public void onFailure(Throwable t, final int statusCode, final String message) {
        Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Failed to raise malfunction alert.", "HttpCode: " + statusCode + ", message: " + message, null));
        final Timer retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task makes this run the Timer's last, so its thread
                // ends.
                retryTimer.cancel();
                if (statusCode != 404 && activity.comStatus != Com.ComStatus.REMOTE && activity.serverChannelComStatus != Com.ComStatus.REMOTE) {
                    Global.getWebServiceCom().raiseEvent(966, new RaiseMalfunctionAlertListener(activity));
                }
            }
        }, 600000L);
    }
}
