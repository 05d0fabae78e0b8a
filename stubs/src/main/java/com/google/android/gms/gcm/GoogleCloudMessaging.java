// Stand-in for GoogleCloudMessaging of Google Play services (play-services-gcm), which no registry
// serves. Registration happens here on the device: register hands out a registration id, kept
// until unregister; pushes reach the app through its own receiver, not through this class.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFERENCES = "com.google.android.gms.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private final SharedPreferences preferences;

    private GoogleCloudMessaging(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the app's preferences, so every instance of one app shares it.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns the app's registration id, made on the first registration and kept until
     * unregister. Throws IOException("INVALID_SENDER") when no sender is given.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_SENDER");
        synchronized (GoogleCloudMessaging.class) {
            // The id does not depend on the sender ids, unlike Play services, which registers the
            // app with the given senders.
            String regId = preferences.getString(PROPERTY_REG_ID, null);
            if (regId == null) {
                regId = UUID.randomUUID().toString();
                preferences.edit().putString(PROPERTY_REG_ID, regId).commit();
            }
            return regId;
        }
    }

    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            preferences.edit().remove(PROPERTY_REG_ID).commit();
        }
    }
}
