/*
 * Registers the app for Google Cloud Messaging and turns incoming push intents into system
 * notifications. The static side is driven by setup. It checks the platform level and Play
 * Services, then reuses a token stored in DbAdapter if the stored "appversion" still matches the
 * current versionCode, and otherwise registers on an AsyncTask. Either way the token reaches
 * setGCMID and a broadcast limited to this package. On the instance side, onHandleIntent reads the
 * manifest meta-data once through initialize, builds an intent for the target activity, fills in
 * the message templates and posts the notification through showNotification and
 * applyNotificationSettings. teardown unregisters and deletes the stored token, so a later setup
 * registers again.
 */
package com.cysato.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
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
 * CysatoPlayPushService is an IntentService which receives new messages from Cysato over
 * GCM.
 */
public class CysatoPlayPushService extends IntentService {
    /**
     * Used as the suffix of log tags of the form "<package>/CysatoPlayPushService".
     */
    private static final String TAG = "CysatoPlayPushService";
    /**
     * Shared by every caller in the process; null means no token is known, and setup returns early
     * as soon as it is non-null.
     */
    static protected String gcmId = null;
    /**
     * Returns the current Google Cloud Messaging registration id for this app.
     */
    public static String getGCMID() { return gcmId; }
    /**
     * Pushes the id to CysatoCore and CysatoChatView as well so all three hold the same value.
     */
    protected static void setGCMID(String s) {
        // Passing null, as teardown does, clears the id here and in both mirrors at once.
        gcmId = s;
        CysatoCore.setGCMID(s); CysatoChatView.setGCMID(s);
    }

    /**
     * Broadcast action sent with the push registration token.
     */
    public static final String CYSATO_ACTION_PUSH_TOKEN = "CysatoPushService.PUSH_TOKEN";
    /**
     * Sent when background registration fails; EXTRA_TEXT holds "Error :" followed by the
     * exception message.
     */
    public static final String CYSATO_ACTION_PUSH_TOKEN_ERROR = "CysatoPushService.PUSH_TOKEN_ERROR";

    /**
     * Filled by initialize from "cysato_push_sender_ids"; registerInBackground parses the same key
     * separately into its own local array.
     */
    private String[] senderIds;

    /**
     * Activity class opened from the notification; initialize falls back to
     * CysatoNotificationTargetActivity when no target is configured.
     */
    private Class targetComponent;
    private int icon;
    private String appName;
    private String[] intentFlags;
    private String[] notificationSettings;
    /**
     * One id serves every notification this instance posts, so each new push replaces the one
     * already shown instead of adding another.
     */
    private int notificationId;
    /**
     * Set at the start of initialize, before any parsing, so initialize runs at most once per
     * service instance.
     */
    private boolean initialized;
    /**
     * messageTemplate may contain "{{count}}"; singleMessageTemplate is used as written when the
     * count is 1.
     */
    private String messageTemplate, singleMessageTemplate;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public CysatoPlayPushService() {
        // The system needs this no-argument constructor; field defaults leave initialized false
        // and both templates null.
        super("Cysato Play Push Service");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public CysatoPlayPushService(String name) {
        super(name);
        initialized = false;
        messageTemplate = null;
    }

    /**
     * Any result other than SUCCESS, including errors the user could resolve, gives false, and no
     * dialog is shown.
     */
    public static boolean checkPlayServices(Context context) {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only below API 8 or without Play Services. It returns true while registration
     * is still running, so callers should listen for the token broadcasts rather than read
     * getGCMID at once.
     */
    public static boolean setup(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }

        // No broadcast is sent on this path, so a listener registered after the first setup should
        // read getGCMID instead.
        if (gcmId != null)
            return true; // do nothing if we're already set up.

        if (CysatoPlayPushService.checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid = getRegistrationId(context);
            // Null covers both a token that was never stored and one stored under an older app
            // version.
            if (regid == null)
                registerInBackground(context, gcm);
            else {
                // set up immediately;
                CysatoPlayPushService.setGCMID(regid);
                // notify that we're ready to go.
                Intent i = new Intent();
                // Setting the package keeps the broadcast inside this app's receivers.
                i.setPackage(context.getPackageName()); i.setAction(CysatoPlayPushService.CYSATO_ACTION_PUSH_TOKEN);
                i.putExtra(Intent.EXTRA_TEXT, regid);
                context.sendBroadcast(i);
            }
        } else {
            Log.v(context.getPackageName() + "/" + TAG, "This Android version does not have the Play Services APK installed.");
            return false;
        }

        return true;
    }

    private static String getRegistrationId(Context context) {
        // Each path below closes the adapter before returning.
        DbAdapter mCore = new DbAdapter(context, "");
        mCore.open();
        String s = mCore.getProperty("pushtoken");
        if (s == null) {
            mCore.close(); return null;
        }
        String registeredVersion = mCore.getProperty("appversion");
        int currentVersion = getAppVersion(context);
        // A token is dropped on app upgrade. For example, stored "12" against versionCode 13 gives
        // null, so setup registers again. storeRegistrationId writes String.valueOf of an int, so
        // parseInt reads it back.
        if (registeredVersion == null || Integer.parseInt(registeredVersion) != currentVersion) {
            mCore.close(); return null;
        }
        mCore.close();
        return s;
    }

    private static void storeRegistrationId(Context context, String regId) {
        DbAdapter mCore = new DbAdapter(context, "");
        mCore.open();
        mCore.saveProperty("pushtoken", regId);
        // The version is saved next to the token so getRegistrationId can detect an upgrade.
        mCore.saveProperty("appversion", String.valueOf(getAppVersion(context)));
        mCore.close();
    }

    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package, so the lookup is expected to succeed.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void registerInBackground(final Context context,
            final GoogleCloudMessaging gcm) {
        // gcm.register blocks on the network, so it runs in doInBackground while onPostExecute
        // runs on the main thread. The result array holds an error message at index 0 and a token
        // at index 1, and exactly one of them is non-null.
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... params) {
                try {
                    Bundle metaData = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    // get information about our push
                    Object o = metaData.get("cysato_push_sender_ids");
                    String[] senderIds;
                    // The meta-data value is either a string resource id, which is resolved, or a
                    // literal. It is split on commas, so "123,456" gives two sender ids.
                    if(Integer.class.isInstance(o))
                        senderIds = context.getString((Integer)o).trim().split(",");
                    else
                        senderIds = o.toString().trim().split(",");
                    // On success the error slot stays null and the token goes into slot 1.
                    return new String[]{null, gcm.register(senderIds)};
                } catch (Exception ex) {
                    // Every exception lands here, including a NullPointerException when the
                    // meta-data or the sender id key is absent.
                    String msg = "Error :" + ex.getMessage();
                    return new String[]{msg, null};
                }
            }

            @Override
            protected void onPostExecute(final String msg[]) {
                // A non-null token slot is the success signal; otherwise slot 0 carries the error
                // text.
                if (msg[1] != null) {
                    String s = msg[1];
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, s);
                    // add to the main
                    CysatoPlayPushService.setGCMID(s);
                    // notify that we're ready to go.
                    Intent i = new Intent();
                    // Uses the same action and extra as the immediate path in setup, so one
                    // listener handles both cases.
                    i.setPackage(context.getPackageName()); i.setAction(CysatoPlayPushService.CYSATO_ACTION_PUSH_TOKEN);
                    i.putExtra(Intent.EXTRA_TEXT, s);
                    context.sendBroadcast(i);
                } else {
                    // notify that we had an error
                    Intent i = new Intent();
                    // The failure is only broadcast, and gcmId stays null, so a later setup call
                    // tries again.
                    i.setPackage(context.getPackageName()); i.setAction(CysatoPlayPushService.CYSATO_ACTION_PUSH_TOKEN_ERROR);
                    i.putExtra(Intent.EXTRA_TEXT, msg[0]);
                    context.sendBroadcast(i);
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Reads every notification setting from the manifest meta-data. Any failure, including a
     * missing sender id key, a null meta-data bundle or an unknown class name, is rethrown as a
     * RuntimeException with the stack trace text embedded in its message.
     */
    private void initialize(Context context) {
        initialized = true; // we were called
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            icon = ai.icon;
            // The label resource id serves as the notification id; it is 0 when the label is not a
            // resource.
            notificationId = ai.labelRes;
            if(notificationId == 0) // need a unique one
                notificationId = (int)Math.rint(Math.random() * Integer.MAX_VALUE);
            // Used as the default notification title; cysato_notification_title overrides it
            // below.
            appName = ai.loadLabel(pm).toString();
            // get information about our push
            Object o = b.get("cysato_push_sender_ids");
            // This key is required: when it is absent, o is null and toString throws, which aborts
            // initialize.
            if(Integer.class.isInstance(o))
                senderIds = context.getString((Integer)o).trim().split(",");
            else
                senderIds = o.toString().trim().split(",");
            // get the notification intent flags
            intentFlags = null;
            if (b.containsKey("cysato_notification_intent_flags")) {
                o = b.get("cysato_notification_intent_flags");
                if(Integer.class.isInstance(o))
                    intentFlags = context.getString((Integer)o).trim().split(",");
                else
                    intentFlags = o.toString().trim().split(",");
                // Each entry is trimmed so that "FLAG_ACTIVITY_CLEAR_TOP,
                // FLAG_ACTIVITY_SINGLE_TOP" matches the exact names tested in setIntentFlags.
                int l = intentFlags.length;
                for(int i=0;i<l;i++)
                    intentFlags[i] = intentFlags[i].trim();
            }
            // get the notification settings
            notificationSettings = null;
            if (b.containsKey("cysato_notification_settings")) {
                o = b.get("cysato_notification_settings");
                if(Integer.class.isInstance(o))
                    notificationSettings = context.getString((Integer)o).trim().split(",");
                else
                    notificationSettings = o.toString().trim().split(",");
                // Trimmed for the same reason, to match the names tested in
                // applyNotificationSettings.
                int l = notificationSettings.length;
                for(int i=0;i<l;i++)
                    notificationSettings[i] = notificationSettings[i].trim();
            }
            // get the notification title
            if (b.containsKey("cysato_notification_title")) {
                o = b.get("cysato_notification_title");
                // A resource id is resolved as is, while a literal title is trimmed.
                if(Integer.class.isInstance(o))
                    appName = context.getString((Integer)o);
                else
                    appName = o.toString().trim();
            }
            // get the notification text
            if (b.containsKey("cysato_notification_text")) {
                o = b.get("cysato_notification_text");
                // The template may hold "{{count}}", which onHandleIntent replaces with the pushed
                // count.
                if(Integer.class.isInstance(o))
                    messageTemplate = context.getString((Integer)o);
                else
                    messageTemplate = o.toString().trim();
            }
            // get the notification single counts
            if (b.containsKey("cysato_notification_text_single")) {
                // This text replaces the whole message when the count is exactly 1.
                o = b.get("cysato_notification_text_single");
                if(Integer.class.isInstance(o))
                    singleMessageTemplate = context.getString((Integer)o);
                else
                    singleMessageTemplate = o.toString().trim();
            }
            // get the notification icon
            if (b.containsKey("cysato_notification_icon"))
                icon = b.getInt("cysato_notification_icon");
            // get the target component instance
            if (b.containsKey("cysato_notification_target")) {
                // A name that is not a loadable class makes Class.forName throw, which aborts
                // configuration.
                o = b.get("cysato_notification_target");
                if(Integer.class.isInstance(o))
                    targetComponent = Class.forName(context.getString((Integer)o));
                else
                    targetComponent = Class.forName(o.toString().trim());
            } else {
                // Without a configured target, notifications open
                // CysatoNotificationTargetActivity.
                targetComponent = CysatoNotificationTargetActivity.class;
            }
        } catch (Exception ee) {
            // this is a critical configuration issue the developer needs to fix
            StringWriter sw = new StringWriter(512); PrintWriter pw = new PrintWriter(sw);
            pw.write(ee.getMessage()); pw.write("\n");
            ee.printStackTrace(pw);
            // The original exception is kept as the cause, in addition to its trace being copied
            // into the message text.
            throw new RuntimeException("Unable to load push notification configuration data [" + sw.toString() +
                    "]: please make sure all the required attributes are defined in AndroidManifest.xml.", ee);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Runs on the worker thread, so the first push pays the cost of reading the
            // configuration.
            if(!initialized)
                initialize(this);
            // Intents missing either extra post nothing, but the finally block still releases
            // their wake lock.
            if(intent.hasExtra("count") && intent.hasExtra("message")) {
                // this is a push message
                String message = intent.getStringExtra("message");
                // The count arrives as a string, for example "3". A non-numeric value throws here,
                // and the exception propagates after the finally block.
                int count = Integer.parseInt(intent.getStringExtra("count"));
                Intent i = new Intent(this, targetComponent);
                // The target activity receives the count as an int extra.
                i.putExtra("count", count);
                setIntentFlags(i);
                // generate the message template
                if(messageTemplate != null)
                    message = messageTemplate.replace("{{count}}", String.valueOf(count));
                // The order matters. With the template "You have {{count}} new", count 3 gives
                // "You have 3 new"; with count 1 and a single template, the single text wins.
                // Without any template the raw pushed message is shown.
                if(count == 1 && singleMessageTemplate != null)
                    message = singleMessageTemplate;
                // The title is the app label or the configured cysato_notification_title.
                showNotification((NotificationManager)getSystemService(NOTIFICATION_SERVICE), message, appName, i);
            }
        } finally {
            // Releases the wake lock taken by the receiver, for every intent handled.
            CysatoPlayPushReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * The scratch Notification only carries the icon, ticker and time into the Builder. The object
     * that is finally posted comes from nb.build().
     */
    private void showNotification(NotificationManager nm, CharSequence tickerText, CharSequence title, Intent intent) {
        Notification n = new Notification();
        // compute the icon
        if(icon != 0)
            n.icon = icon;
        n.tickerText = tickerText;
        // The timestamp is taken at posting time, not when the push was sent.
        n.when = System.currentTimeMillis();
        // Request code 0 means a single PendingIntent is shared for this target; its extras are
        // updated so the count matches the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The content text is the message wrapped in a paragraph and parsed as HTML, so markup in
        // the message is rendered; the ticker keeps the raw text.
        Notification.Builder nb = new Notification.Builder(this).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when)
                .setContentTitle(title).setContentText(Html.fromHtml("<p>"+tickerText+"</p>")).setContentIntent(contentIntent);
        // From API 26 a notification shows only on a channel; creating it again changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is named after the title; later calls reuse the existing "cysato"
            // channel.
            nm.createNotificationChannel(new NotificationChannel("cysato", title, NotificationManager.IMPORTANCE_DEFAULT));
            nb.setChannelId("cysato");
        }
        // Settings are applied after build because they OR bits directly into the fields of the
        // built object.
        n = nb.build();
        applyNotificationSettings(n);
        // Reusing notificationId replaces the earlier notification from this instance.
        nm.notify(notificationId, n);
    }

    /**
     * Names that match none of the branches below are ignored. Vibration from DEFAULT_VIBRATE is
     * added only when the app holds the VIBRATE permission.
     */
    private void applyNotificationSettings(Notification n) {
        PackageManager pm = getPackageManager();
        if(notificationSettings != null) {
            // we're using the flags
            int l = notificationSettings.length;
            for(int i=0;i<l;i++) {
                if("FLAG_AUTO_CANCEL".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                else if("FLAG_INSISTENT".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_INSISTENT;
                else if("FLAG_NO_CLEAR".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_NO_CLEAR;
                else if("FLAG_FOREGROUND_SERVICE".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                else if("FLAG_ONGOING_EVENT".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_ONGOING_EVENT;
                else if("FLAG_ONLY_ALERT_ONCE".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                else if("FLAG_SHOW_LIGHTS".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_SHOW_LIGHTS;
                else if("FLAG_NO_CLEAR".equals(notificationSettings[i]))
                    n.flags |= Notification.FLAG_NO_CLEAR;
                else if("DEFAULT_VIBRATE".equals(notificationSettings[i])) {
                    // Checked at runtime so the notification does not request vibration the app is
                    // not allowed to use.
                    if (android.content.pm.PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName()))
                        n.defaults |= Notification.DEFAULT_VIBRATE;
                } else if("DEFAULT_ALL".equals(notificationSettings[i]))
                    n.defaults |= Notification.DEFAULT_ALL;
                else if("DEFAULT_SOUND".equals(notificationSettings[i]))
                    n.defaults |= Notification.DEFAULT_SOUND;
                else if("DEFAULT_LIGHTS".equals(notificationSettings[i]))
                    n.defaults |= Notification.DEFAULT_LIGHTS;
            }
        } else {
            // default settings are to autocancel, and to turn on the screen/sound
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // With no configured settings the notification auto-cancels on tap and uses the
            // default lights and sound.
            n.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
            // Vibration joins the defaults only when the permission is granted.
            if (android.content.pm.PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName()))
                n.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    /**
     * Configured names are added one by one with addFlags, and unknown names are skipped.
     * FLAG_ACTIVITY_NEW_TASK is set only in the default branch or when it is listed.
     */
    private void setIntentFlags(Intent i) {
        if(intentFlags != null) {
            // we have intent flags set
            int l = intentFlags.length;
            // Each match adds its bit, so listing a flag twice has no further effect.
            for(int x=0;x<l;x++) {
                if("FLAG_ACTIVITY_CLEAR_TOP".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                else if("FLAG_ACTIVITY_SINGLE_TOP".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                else if("FLAG_ACTIVITY_NEW_TASK".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else if("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                else if("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                else if("FLAG_ACTIVITY_NO_HISTORY".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                else if("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                else if("FLAG_RECEIVER_REGISTERED_ONLY".equals(intentFlags[x]))
                    i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            }
        } else {
            // default is to start a new task
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Invoke this when you're shutting down the app. Call setup when you're restoring it again.
     */
    public static boolean teardown(Context context) {
        // version check to make sure we can do push
        if (Build.VERSION.SDK_INT < 8) {
            // Returns false below API 8, the same check as in setup.
            Log.v(context.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }

        // Without Play Services nothing is unregistered or deleted, yet the method still returns
        // true.
        if(CysatoPlayPushService.checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                // Unregister errors are ignored; after a successful unregister the stored token and
                // in-memory id are cleared so setup registers again.
                gcm.unregister();
                // Only "pushtoken" is deleted. getRegistrationId returns null on a missing token
                // before it reads "appversion", so the leftover version does no harm.
                DbAdapter mCore = new DbAdapter(context, "");
                mCore.open();
                mCore.deleteProperty("pushtoken");
                mCore.close();
                // Clearing gcmId lets setup pass its early-return check and register again.
                CysatoPlayPushService.setGCMID(null);
            } catch (IOException e) {
                // do nothing
            }
        }
        // True on every path except the API level check above.
        return true;
    }
}
