package com.cysato.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push and hands it to CysatoPlayPushService under a wake lock, which the service
 * releases with completeWakefulIntent when the notification is shown.
 */
public class CysatoPlayPushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), CysatoPlayPushService.class.getName()));
        startWakefulService(context, intent);
    }
}
