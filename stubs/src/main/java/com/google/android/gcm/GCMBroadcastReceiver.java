// Stand-in for the broadcast receiver of the old Google Cloud Messaging client library (gcm.jar),
// which no registry serves: it passes each REGISTRATION or RECEIVE broadcast on to the app's
// GCMBaseIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike gcm.jar, no wake lock is held.
        context.startService(service);
    }

    /**
     * The class name of the intent service that handles the broadcasts: by default
     * &lt;package&gt;.GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
