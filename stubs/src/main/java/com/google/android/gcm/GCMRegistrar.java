// Stand-in for the registrar of the old Google Cloud Messaging client library (gcm.jar), which no
// registry serves. Registration happens here on the device: register makes a registration id and
// delivers it, as the push service would, in a REGISTRATION broadcast to the app's own receiver
// (a GCMBroadcastReceiver), whose intent service stores it and calls onRegistered.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException when the device cannot receive pushes (before API 8).
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * Returns the stored registration id, or "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * True while the app holds a registration id, that is until the intent service has handled
     * an unregistration (after its onUnregistered).
     */
    public static boolean isRegisteredOnServer(Context context) {
        // gcm.jar keeps a separate flag set by setRegisteredOnServer; here the flag simply follows
        // the id.
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Registers for pushes from the senders; the result arrives at the app's intent service as
     * onRegistered, or as onError("INVALID_SENDER") when no sender is given.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = registrationIntent(context);
        if (senderIds == null || senderIds.length == 0)
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        else
            intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    /**
     * Unregisters; the app's intent service clears the id and calls onUnregistered.
     */
    public static void unregister(Context context) {
        Intent intent = registrationIntent(context);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static Intent registrationIntent(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
