/*
 * Shows each incoming GCM message as a notification. The "message" value of the data bundle
 * becomes the body text under the title Smartly, with the default notification sound. Tapping the
 * notification opens NotificationHandlerActivity and dismisses it. Every notification uses id 0,
 * so a new message replaces the one still shown instead of adding another.
 */
package no.torsadex.com;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import no.torsadex.activities.NotificationHandlerActivity;
import no.torsadex.smartly.R;

/**
 * Push notifications.
 */
public class TorsadexGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // If the bundle has no "message" key this is null, and the notification shows no body
        // text.
        String message = data.getString("message");
        boolean isTopic = from.startsWith("/topics/");
        Context context = getApplicationContext();

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("Smartly")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NotificationHandlerActivity.class), 0));

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id allows updating the notification later on.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
