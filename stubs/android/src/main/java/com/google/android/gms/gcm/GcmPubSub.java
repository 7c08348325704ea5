// Stand-in for Google Play services' GcmPubSub: topic subscriptions are only logged; nothing is
// sent anywhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {
    private static GcmPubSub instance;

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Only logs; the real subscribe registers the topic with the GCM servers.
        Log.i("GcmPubSub", "Subscribe to " + topic);
    }
}
