// Stand-in for Google Play services' InstanceID: the app's instance id is a random UUID kept in
// the app's default preferences, and a token is made locally from the sender id and that
// instance id, without any network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREF_INSTANCE_ID = "instanceId";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The same sender and app installation always get the same token, "<sender>:<instance id>".
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Never throws IOException here, though the real call can when the network fails.
        return authorizedEntity + ":" + getId();
    }

    private String getId() {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String id = preferences.getString(PREF_INSTANCE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(PREF_INSTANCE_ID, id).commit();
            }
            return id;
        }
    }
}
