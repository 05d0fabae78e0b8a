/*
 * Names the intent service class that the GCM broadcast receiver hands received push intents to.
 */
package com.cysato.android;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CysatoPushReceiver extends GCMBroadcastReceiver {

    protected String getGCMIntentServiceClassName(Context context) {
        return "com.cysato.android.CysatoPushService";
    }
}
