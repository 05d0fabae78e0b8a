// Stand-in for the intent service base class of the old Google Cloud Messaging client library
// (gcm.jar), which no registry serves: it turns the broadcasts that GCMBroadcastReceiver passes on
// into the callbacks below, storing and clearing the registration id on the way.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /**
     * The senders the app registers with.
     */
    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * Called when pushes were dropped before delivery; this stand-in drops none.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * For an error that a retry may cure; true asks for the retry. This stand-in has no such
     * errors, so it never calls this.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * Unlike gcm.jar, this holds no wake lock, does no retries, and passes every RECEIVE to
     * onMessage, including deleted_messages.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = this;
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                onUnregistered(context, oldId);
                GCMRegistrar.setRegistrationId(context, "");
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            // a push: its data are the intent's extras
            onMessage(context, intent);
        }
    }
}
