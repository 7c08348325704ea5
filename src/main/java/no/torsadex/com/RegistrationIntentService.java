/*
 * Registers the device for GCM push messages on a background worker. onHandleIntent gets an
 * instance ID token and sends it to the web service as a PushNotificationToken. It then subscribes
 * the token to each entry in topics. It stores gcmSentTokenToServer in the default shared
 * preferences: true only if every step succeeded, false if any step threw. In both cases it then
 * sends a local gcmRegistrationComplete broadcast, so listeners can read the flag.
 */
package no.torsadex.com;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.rest.request.PushNotificationToken;

public class RegistrationIntentService extends IntentService {

    /**
     * Each name becomes a subscription to "/topics/" + name.
     */
    private static final String[] topics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token;
            try {
                token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (Exception e) {
                Debugger.d("RegistrationIntentService", "Error getting token: " + e);
                // The token error is rethrown after logging, so the outer catch records
                // gcmSentTokenToServer as false and nothing is sent to the web service.
                throw e;
            }

            PushNotificationToken notificationToken = new PushNotificationToken();
            notificationToken.handle = token;
            Global.getWebServiceCom().putPushNotificationToken(notificationToken);

            // Subscribe to topic channels
            subscribeToTopics(token);

            // Remember whether the token has been sent to the server.
            sharedPreferences.edit().putBoolean("gcmSentTokenToServer", true).apply();

        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("gcmSentTokenToServer", false).apply();
        }

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("gcmRegistrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Subscribe to the GCM topics listed in {@link #topics}.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            // The first failed subscription throws out of the loop, and later topics are not
            // tried.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
