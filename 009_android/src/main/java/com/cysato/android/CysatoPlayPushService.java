/*
 * Registers the device with Google Cloud Messaging, keeps the resulting registration id, and turns
 * incoming push intents into status-bar notifications. Static setup first checks the API level and
 * Play Services. It then reuses a token from the local property database when that token was saved
 * under the current version code, or otherwise registers on a background task; either way the
 * outcome goes out as a broadcast limited to this package. Once known, the id lives in the static
 * gcmId and is passed to CysatoCore and CysatoChatView through setGCMID. On the worker thread,
 * onHandleIntent reads manifest metadata into instance fields on first use, then builds and posts
 * a notification from the count and message extras; teardown unregisters and clears the stored and
 * cached id.
 */
package com.cysato.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Service class that handles Google Cloud messages coming from the Google Play Push Server and posting
 * them as notifications in the task bar. This service expects the following metadata items in AndroidManifest.xml:
 * <p/>
 * cysato_notification_icon : integer drawable path <br/>
 * cysato_notification_target : String name of the target activity <br/>
 * cysato_notification_settings : comma separated list of notification flags <br/>
 * cysato_notification_intent_flags : comma separated list of intent flags
 */
public class CysatoPlayPushService extends IntentService {
    private static final String TAG = "CysatoPlayPushService";
    /**
     * Small icon resource id: it starts as the application icon and is replaced by
     * cysato_notification_icon metadata when present, and zero leaves the notification without an
     * icon.
     */
    private int icon;
    private String appName;
    /**
     * Fixed for an initialized instance and passed to every notify call, so a later push replaces
     * the notification already shown instead of adding another.
     */
    private int notificationId;
    /**
     * The two flag arrays hold trimmed names from metadata, or null when their key is absent,
     * which makes setIntentFlags and applyNotificationSettings fall back to their defaults.
     */
    private String[] senderIds, notificationSettings, intentFlags;
    private Class targetComponent;
    /**
     * Set to true at the very start of initialize, before any metadata is parsed, so a failed
     * parse is not run again for later intents.
     */
    private boolean initialized;
    /**
     * messageTemplate replaces the pushed text with {{count}} substituted; singleMessageTemplate,
     * when set, is used as is whenever the count is exactly 1.
     */
    private String messageTemplate, singleMessageTemplate;
    /**
     * Process-wide cached registration id: null until setup obtains one, and reset to null by
     * teardown.
     */
    protected static String gcmId = null;

    /**
     * Accessor for the GCM id
     *
     * @return The Google Cloud Messaging ID assigned to this device.
     */
    public static String getGCMID() {
        return gcmId;
    }

    /**
     * Required default constructor for IntentService
     */
    public CysatoPlayPushService() {
        // The no-argument form is the one the system uses when it creates the service from the
        // manifest.
        super("Cysato Play Push Service");

    }

    /**
     * Constructor with a custom service name
     *
     * @param name The name of the worker thread.
     */
    public CysatoPlayPushService(String name) {
        super(name);
        initialized = false;
        messageTemplate = null;
    }

    /**
     * Every path that learns or clears the id goes through here, so the cached value and both
     * other holders stay in step.
     */
    protected static void setGCMID(String newGcmId) {
        gcmId = newGcmId;
        CysatoCore.setGCMID(newGcmId);
        CysatoChatView.setGCMID(newGcmId);
    }

    /**
     * Only SUCCESS counts as available; every other result code, including ones the user could
     * resolve, returns false.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        } else return true;
    }

    /**
     * A true result means the id is cached, was found in storage, or that registration has started
     * in the background; in that last case the id arrives later as a PUSH_TOKEN or
     * PUSH_TOKEN_ERROR broadcast, so callers must not expect it to be ready yet.
     */
    public static boolean setup(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            Log.v(context.getPackageName() + "/CysatoPlayPushService", "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }
        // Once an id is cached, repeat calls return at once without reading storage or
        // broadcasting the token again.
        if (gcmId != null) return true;
        if (checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regId = getRegistrationId(context);
            if (regId == null) registerInBackground(context, gcm);
            else {
                setGCMID(regId);
                // The stored-token path sends the same PUSH_TOKEN action as a fresh registration,
                // so listeners treat both alike; setPackage keeps the broadcast inside this app.
                Intent it = new Intent();
                it.setPackage(context.getPackageName());
                it.setAction(CYSATO_ACTION_PUSH_TOKEN);
                it.putExtra(Intent.EXTRA_TEXT, regId);
                context.sendBroadcast(it);
            }
            return true;
        } else {
            Log.v(context.getPackageName() + "/CysatoPlayPushService", "This Android version does not have the Play Services APK installed.");
            return false;
        }
    }

    /**
     * Broadcast actions for the registration outcome; in both, EXTRA_TEXT carries the token or the
     * error text.
     */
    public final static String CYSATO_ACTION_PUSH_TOKEN ="CysatoPushService.PUSH_TOKEN";
    public final static String CYSATO_ACTION_PUSH_TOKEN_ERROR ="CysatoPushService.PUSH_TOKEN_ERROR";

    /**
     * Returns null when no token is stored or when it was saved under another version code, which
     * sends setup down the registration path. The stored version goes through Integer.parseInt, so
     * a non-numeric value throws. Every return closes the database first.
     */
    private static String getRegistrationId(Context context) {

        DbAdapter mDbHelper = new DbAdapter(context, "");
        mDbHelper.open();
        String registrationId = mDbHelper.getProperty("pushtoken");
        if (registrationId == null) {
            mDbHelper.close();
            return null;
        }
        // if the app version changed since registration, the stored ID is discarded
        String registeredVersion = mDbHelper.getProperty("appversion");
        int currentVersion = getAppVersion(context);
        if (registeredVersion == null || Integer.parseInt(registeredVersion) != currentVersion) {
            mDbHelper.close();
            return null;
        }
        mDbHelper.close();
        return registrationId;
    }

    /**
     * Stores the token together with the current version code so that getRegistrationId can detect
     * an upgrade. Example: a token saved under version 12 is discarded once the app reports 13,
     * because 12 != 13.
     */
    private static void storeRegistrationId(Context context, String regId) {
        DbAdapter mDbHelper = new DbAdapter(context, "");
        mDbHelper.open();
        mDbHelper.saveProperty("pushtoken", regId);
        mDbHelper.saveProperty("appversion", String.valueOf(getAppVersion(context)));
        mDbHelper.close();
    }

    /**
     * A NameNotFoundException for the app's own package is wrapped in a RuntimeException, so
     * callers never see a checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs gcm.register off the main thread. The result array holds an error message at index 0
     * and the token at index 1, and onPostExecute handles it on the main thread.
     */
    private static void registerInBackground(final Context context, final GoogleCloudMessaging gcm) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                String msg = "";
                try {
                    // get the sender ID.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    // load up the sender IDs.
                    Object val =  bundle.get("cysato_push_sender_ids");
                    String [] bits;
                    // The metadata value may be a string resource reference, which arrives as an
                    // Integer, or a literal. Either is split on commas, so "123,456" gives two
                    // ids; the items are not trimmed one by one here.
                    if(Integer.class.isInstance(val)) bits = context.getString((Integer) val).trim().split(",");
                    else bits = val.toString().trim().split(",");
                    return new String[]{null, gcm.register(bits)};
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    return new String[]{msg, null};
                }
            }

            @Override
            protected void onPostExecute(String[] details) {
                // A token is persisted before it is cached and broadcast, so the next setup can
                // find it in storage.
                if (details[1] != null) {
                    String regId = details[1];
                    storeRegistrationId(context, regId);
                    // we've got it.
                    setGCMID(regId);
                    Intent it = new Intent();
                    it.setPackage(context.getPackageName());
                    it.setAction(CYSATO_ACTION_PUSH_TOKEN);
                    it.putExtra(Intent.EXTRA_TEXT, regId);
                    context.sendBroadcast(it);
                } else {
                    Intent it = new Intent();
                    it.setPackage(context.getPackageName());
                    it.setAction(CYSATO_ACTION_PUSH_TOKEN_ERROR);
                    it.putExtra(Intent.EXTRA_TEXT, details[0]);
                    context.sendBroadcast(it);
                }

            }
        }.execute(null, null, null);
    }

    /**
     * Loads all notification configuration from the application info and its metadata. Any failure
     * is rethrown as a RuntimeException that names AndroidManifest.xml and embeds the message and
     * stack trace.
     */
    private void initialize(Context ctx) {
        initialized = true;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // set the values
            icon = ai.icon;
            // The label resource id doubles as the notification id. When the label has no resource
            // (0), a random non-negative int is picked instead; for example, a random value of 0.5
            // gives rint(1073741823.5) = 1073741824.
            notificationId = ai.labelRes;
            if (notificationId == 0) {
                notificationId = (int) Math.rint(Math.random() * Integer.MAX_VALUE);
            }
            appName = ai.loadLabel(pm).toString();
            // load up the sender IDs.
            senderIds = bundle.get("cysato_push_sender_ids").toString().trim().split(",");
            // load up the intent flags, if present.
            intentFlags = null;
            if (bundle.containsKey("cysato_notification_intent_flags")) {
                Object val = bundle.get("cysato_notification_intent_flags");
                // Accepts a resource reference or a literal, then trims each item, so "FLAG_A,
                // FLAG_B" still matches the exact names compared later.
                if (Integer.class.isInstance(val)) intentFlags = ctx.getString((Integer) val).trim().split(",");
                else intentFlags = val.toString().trim().split(",");
                int l = intentFlags.length;
                for (int i = 0; i < l; i++) intentFlags[i] = intentFlags[i].trim();
            }
            notificationSettings = null;
            if (bundle.containsKey("cysato_notification_settings")) {
                Object val = bundle.get("cysato_notification_settings");
                if (Integer.class.isInstance(val)) notificationSettings = ctx.getString((Integer) val).trim().split(",");
                else notificationSettings = val.toString().trim().split(",");
                int l = notificationSettings.length;
                for (int i = 0; i < l; i++) notificationSettings[i] = notificationSettings[i].trim();
            }
            // override app name if supplied
            if (bundle.containsKey("cysato_notification_title")) {
                Object val = bundle.get("cysato_notification_title");
                // A title from a resource is used as is, while a literal title is trimmed.
                if (Integer.class.isInstance(val)) appName = ctx.getString((Integer) val);
                else appName = val.toString().trim();
            }
            // if there's a custom notification we need to use, set it up
            if (bundle.containsKey("cysato_notification_text")) {
                Object val = bundle.get("cysato_notification_text");
                if (Integer.class.isInstance(val)) messageTemplate = ctx.getString((Integer) val);
                else messageTemplate = val.toString().trim();
            }
            // if there's a custom notification we need to use, set it up
            if (bundle.containsKey("cysato_notification_text_single")) {
                Object val = bundle.get("cysato_notification_text_single");
                if (Integer.class.isInstance(val)) singleMessageTemplate = ctx.getString((Integer) val);
                else singleMessageTemplate = val.toString().trim();
            }
            if (bundle.containsKey("cysato_notification_icon")) {
                icon = bundle.getInt("cysato_notification_icon");
            }
            // figure out the component
            if (bundle.containsKey("cysato_notification_target")) {
                Object val = bundle.get("cysato_notification_target");
                // The target activity class is loaded by name; a name that does not resolve
                // throws, and the catch below turns that into the configuration error.
                if (Integer.class.isInstance(val)) targetComponent = Class.forName(ctx.getString((Integer) val));
                else targetComponent = Class.forName(val.toString().trim());
            } else {
                // With no target configured, notifications open CysatoNotificationTargetActivity.
                targetComponent = CysatoNotificationTargetActivity.class;
            }
        } catch (Exception e) {
            // The exception message and stack trace are written into a buffer so that both appear
            // in the thrown message.
            StringWriter s = new StringWriter(512);
            PrintWriter pw = new PrintWriter(s);
            pw.write(e.getMessage());
            pw.write("\n");
            e.printStackTrace(pw);
            throw new RuntimeException("Unable to load push notification configuration data [" + s.toString() + "]: please make sure all the required attributes are defined in AndroidManifest.xml.", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Initialization happens lazily on the worker thread, which handles one intent at a
            // time, so the fields need no locking.
            if (!initialized) initialize(this);
            // Intents that lack either the count or the message extra produce no notification.
            if (intent.hasExtra("count") && intent.hasExtra("message")) {
                String message = intent.getStringExtra("message");
                // The count arrives as a string extra; a non-numeric value throws
                // NumberFormatException, and the finally block below still runs.
                int count = Integer.parseInt(intent.getStringExtra("count"));
                Intent target = new Intent(this, targetComponent);
                target.putExtra("count", count);
                setIntentFlags(target);
                // Example: the template "{{count}} new messages" with count 3 gives "3 new
                // messages". With count 1 and a single template set, the single template wins
                // because it is checked afterwards.
                if (messageTemplate != null)
                    message = messageTemplate.replace("{{count}}", String.valueOf(count));
                if (count == 1 && singleMessageTemplate != null) message = singleMessageTemplate;
                showNotification((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), message, appName, target);
            }
        } finally {
            // Releases the wake lock taken by the receiver, for every intent handled.
            CysatoPlayPushReceiver.completeWakefulIntent(intent);
        }
    }

    private void showNotification(NotificationManager nm, CharSequence text, CharSequence title, Intent target) {
        // Builds the notification through its public fields and setLatestEventInfo rather than a
        // builder.
        Notification notification = new Notification();
        if (icon != 0) {
            notification.icon = icon;
        }
        notification.tickerText = text;
        notification.when = System.currentTimeMillis();
        // Request code 0: every notification reuses the same PendingIntent slot, and its extras
        // are replaced with those of the latest target.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, target, PendingIntent.FLAG_UPDATE_CURRENT);
        // The text is wrapped in a paragraph and parsed as HTML, so markup in the pushed message
        // or in a template is rendered rather than shown literally.
        notification.setLatestEventInfo(this, title, Html.fromHtml("<p>" + text + "</p>"), contentIntent);
        // Settings are applied after the fields above, so they only add flag and default bits to
        // the notification.
        applyNotificationSettings(notification);
        nm.notify(notificationId, notification);
    }

    /**
     * Matches each configured name exactly against a fixed set and ORs in its flag or defaults
     * bit; unknown names are skipped. With no settings key, the notification auto-cancels, uses
     * the default sound and lights, and also vibrates when the permission is held.
     */
    private void applyNotificationSettings(Notification target) {
        PackageManager pm = getPackageManager();
        if (notificationSettings != null) {
            int l = notificationSettings.length;
            for (int i = 0; i < l; i++) {
                if ("FLAG_AUTO_CANCEL".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_AUTO_CANCEL;
                else if ("FLAG_INSISTENT".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_INSISTENT;
                else if ("FLAG_NO_CLEAR".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_NO_CLEAR;
                else if ("FLAG_FOREGROUND_SERVICE".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                else if ("FLAG_ONGOING_EVENT".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_ONGOING_EVENT;
                else if ("FLAG_ONLY_ALERT_ONCE".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                else if ("FLAG_SHOW_LIGHTS".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_SHOW_LIGHTS;
                else if ("FLAG_NO_CLEAR".equals(notificationSettings[i]))
                    target.flags |= Notification.FLAG_NO_CLEAR;
                else if ("DEFAULT_VIBRATE".equals(notificationSettings[i])) {
                    // Vibration is requested only when the app holds the VIBRATE permission.
                    if (pm.PERMISSION_GRANTED == pm.checkPermission("android.permission.VIBRATE", getPackageName()))
                        target.defaults |= Notification.DEFAULT_VIBRATE;
                } else if ("DEFAULT_ALL".equals(notificationSettings[i]))
                    target.defaults |= Notification.DEFAULT_ALL;
                else if ("DEFAULT_SOUND".equals(notificationSettings[i]))
                    target.defaults |= Notification.DEFAULT_SOUND;
                else if ("DEFAULT_LIGHTS".equals(notificationSettings[i]))
                    target.defaults |= Notification.DEFAULT_LIGHTS;
            }
        } else {
            target.flags |= Notification.FLAG_AUTO_CANCEL;
            target.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            if (pm.PERMISSION_GRANTED == pm.checkPermission("android.permission.VIBRATE", getPackageName())) {
                target.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
    }

    /**
     * Adds each known intent flag by exact name and skips unknown names. Without configuration,
     * setFlags replaces any flags with FLAG_ACTIVITY_NEW_TASK alone.
     */
    private void setIntentFlags(Intent target) {
        if (intentFlags != null) {
            int l = intentFlags.length;
            for (int i = 0; i < l; i++) {
                if ("FLAG_ACTIVITY_CLEAR_TOP".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                else if ("FLAG_ACTIVITY_SINGLE_TOP".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                else if ("FLAG_ACTIVITY_NEW_TASK".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else if ("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                else if ("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                else if ("FLAG_ACTIVITY_NO_HISTORY".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                else if ("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                else if ("FLAG_RECEIVER_REGISTERED_ONLY".equals(intentFlags[i]))
                    target.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            }
        } else {
            target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Teardown the registration from GCM.
     *
     * @param context The context.
     * @return false if this Android version does not support GCM, otherwise true.
     */
    public static boolean teardown(final Context context) {
        // The same API-level gate as setup, checked before Play Services is touched.
        if (Build.VERSION.SDK_INT < 8) {
            Log.v(context.getPackageName() + "/CysatoPlayPushService", "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }
        if (checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // unregister this device from GCM
            try {
                // After a successful unregister the stored token and the cached id are cleared, so
                // setup registers again.
                gcm.unregister();
                DbAdapter mDbHelper = new DbAdapter(context, "");
                mDbHelper.open();
                mDbHelper.deleteProperty("pushtoken");
                mDbHelper.close();
                setGCMID(null);
            } catch (IOException ioe) {
                // failures are ignored
            }
        }
        // Returns true even when Play Services is missing or unregistering fails, so the result
        // reflects only the API-level check.
        return true;
    }
}
