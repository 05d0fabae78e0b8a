/*
 * Receives Google Cloud Messaging callbacks and turns push messages into system notifications
 * whose title, text, icon, tap target and flags come from the app's manifest meta-data. The static
 * setup and teardown start registration or unregistration. A registration result arrives in
 * onRegistered, which stores the ID statically and broadcasts it to the app's own package. Every
 * callback first runs initialize once per instance, and that fills the fields that onMessage,
 * showNotification, applyNotificationSettings and setIntentFlags read. Subclasses can supply their
 * own tap intent by overriding getTargetIntent.
 */
package com.cysato.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class CysatoPushService extends GCMBaseIntentService {
    private String[] senderIds;

    /**
     * Shared by every instance and by the static setup path. It is written through setGCMID and
     * read through getGCMID.
     */
    protected static String gcmId = null;

    /**
     * Stores the ID here and hands the same value to CysatoCore and CysatoChatView, so all three
     * hold one registration ID.
     */
    protected static void setGCMID(String id) {
        gcmId = id;
        CysatoCore.setGCMID(id);
        CysatoChatView.setGCMID(id);

    }
    public static String getGCMID(){ return gcmId; }

    /**
     * The messaging library may ask for sender IDs before onStartCommand has run, so configuration
     * is loaded here on demand.
     */
    protected String[] getSenderIds(Context ctx) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
        return senderIds;
    }
    /**
     * Set at the start of initialize, so loading runs at most once per instance even when it
     * throws part-way.
     */
    private boolean initialized = false;

    private static final String TAG = "CysatoPushService";

    /**
     * Configuration must be loaded before the base class dispatches the intent to the callbacks
     * below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!initialized) {
            initialize(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each text entry may be either a string resource reference, which arrives as an Integer and
     * is resolved with getString, or a literal value whose toString is trimmed. Any exception is
     * logged, and fields after the failing step keep their earlier values.
     */
    private void initialize(Context ctx) {
        initialized = true;
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            this.icon = info.icon;
            // The label resource serves as the notification ID, so it stays constant across
            // messages and each new notification replaces the previous one.
            this.notificationId = info.labelRes;
            // fall back to a random notification ID
            if (this.notificationId == 0) {
                // The random ID falls between 0 and Integer.MAX_VALUE and is chosen once per
                // instance, so it also stays fixed for that instance's notifications.
                this.notificationId = (int) Math.rint(Math.random() * Integer.MAX_VALUE);
            }
            this.appName = info.loadLabel(pm).toString();
            // load the sender IDs
            Object s = metaData.get("cysato_push_sender_ids");
            // A comma-separated list, for example "111,222", becomes the array {"111", "222"}.
            this.senderIds = Integer.class.isInstance(s) ? ctx.getString(((Integer) s).intValue()).trim().split(",") : (s.toString().trim().split(","));
// load intent flags if they exist
            this.intentFlags = null;
            if(metaData.containsKey("cysato_notification_intent_flags")) {
                Object flgs = metaData.get("cysato_notification_intent_flags");
                // Each name is trimmed so that setIntentFlags can match it exactly, for example
                // "FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP" yields two clean names. A
                // null value means setIntentFlags falls back to its default.
                this.intentFlags = Integer.class.isInstance(flgs) ? ctx.getString(((Integer) flgs).intValue()).trim().split(",") : (flgs.toString().trim().split(","));
                int ic = this.intentFlags.length;
                for(int i=0;i<ic;i++)
                    this.intentFlags[i] = this.intentFlags[i].trim();
            }
// load notification settings if they exist
            this.notificationSettings = null;
            if(metaData.containsKey("cysato_notification_settings")) {
                Object flgs = metaData.get("cysato_notification_settings");
                // Parsed the same way as the intent flags. A null value makes
                // applyNotificationSettings use its built-in defaults instead.
                this.notificationSettings = Integer.class.isInstance(flgs) ? ctx.getString(((Integer) flgs).intValue()).trim().split(",") : (flgs.toString().trim().split(","));
                int ic = this.notificationSettings.length;
                for(int i=0;i<ic;i++)
                    this.notificationSettings[i] = this.notificationSettings[i].trim();
            }
// if cysato_notification_title exists, then use it
            if(metaData.containsKey("cysato_notification_title")) {
                Object alertText = metaData.get("cysato_notification_title");
                // Replaces the app label as the notification title and as the channel name.
                this.appName = Integer.class.isInstance(alertText) ? ctx.getString(((Integer) alertText).intValue()) : alertText.toString().trim();
            }
// if cysato_notification_text exists, then use it
            if(metaData.containsKey("cysato_notification_text")) {
                Object alertText = metaData.get("cysato_notification_text");
                // The template may contain {{count}}, which onMessage fills in with the pushed
                // count.
                this.messageTemplate = Integer.class.isInstance(alertText) ? ctx.getString(((Integer) alertText).intValue()) : alertText.toString().trim();
            }
// if cysato_notification_text_single exists, then use it
            if(metaData.containsKey("cysato_notification_text_single")) {
                Object alertText = metaData.get("cysato_notification_text_single");
                this.singleMessageTemplate = Integer.class.isInstance(alertText) ? ctx.getString(((Integer) alertText).intValue()) : alertText.toString().trim();
            }
// if cysato_notification_icon exists, then use it
            if(metaData.containsKey("cysato_notification_icon"))
                this.icon = metaData.getInt("cysato_notification_icon");
// if cysato_notification_target exists, then use it
            if(metaData.containsKey("cysato_notification_target")) {
                Object targetText = metaData.get("cysato_notification_target");
                // The activity class is looked up by name. An unknown name throws
                // ClassNotFoundException, which the catch below logs, and targetComponent then
                // keeps its previous value.
                this.targetComponent = Class.forName(Integer.class.isInstance(targetText) ? ctx.getString(((Integer) targetText).intValue()) : targetText.toString().trim());
            } else
                this.targetComponent = CysatoNotificationTargetActivity.class;
        } catch (Exception e) {
            Log.v(TAG, "Exception in CysatoPushService:" + e.getMessage(), e);
        }
    }

    /**
     * Called by the library once registration succeeds. It does the same storing and broadcasting
     * as the already-registered branch of setup.
     */
    protected void onRegistered(Context ctx, String gcmId) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
        // set the static GCM ID
        CysatoPushService.setGCMID(gcmId);
        // broadcast the push token
        Intent e = new Intent();
        // Setting the package limits delivery to this app's own receivers. The token travels in
        // EXTRA_TEXT.
        e.setPackage(getPackageName());
        e.setAction(CYSATO_ACTION_PUSH_TOKEN);
        e.putExtra(Intent.EXTRA_TEXT, gcmId);
        sendBroadcast(e);
    }

    protected void onUnregistered(Context ctx, String gcmId) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
        // Only when the library records a server-side registration does it pass the literal
        // "<flush>" through setGCMID in place of a real ID.
        if (GCMRegistrar.isRegisteredOnServer(ctx)) {
            // unregister from the server
            CysatoPushService.setGCMID("<flush>");
        }
    }

    protected void onMessage(Context ctx, Intent intent) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
        // Messages lacking either extra are ignored. The count arrives as a string, so a
        // non-numeric value makes parseInt throw NumberFormatException out of this method.
        if(intent.hasExtra("count") && intent.hasExtra("message")) {
            // receive a notification
            int count = Integer.parseInt(intent.getStringExtra("count"));
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A subclass intent is used as is, and setIntentFlags runs only on the default intent
            // built here.
            Intent intente = this.getTargetIntent(count);
            if(intente == null) {
                intente = new Intent(ctx, this.targetComponent);
                intente.putExtra("count", count);
                this.setIntentFlags(intente);
            }
            String message = intent.getStringExtra("message");
            // With the template "You have {{count}} new messages" and a count of 3, the text
            // becomes "You have 3 new messages". Without a template, the pushed message text is
            // shown.
            if(this.messageTemplate != null)
                message = this.messageTemplate.replace("{{count}}", String.valueOf(count));
            // A single-message template wins over both the plain template and the pushed text when
            // the count is exactly 1.
            if((count == 1) && (this.singleMessageTemplate != null))
                message = this.singleMessageTemplate;
            // show the notification
            showNotification(mNotificationManager, message, this.appName, intente);
        }
    }

    /**
     * These callbacks only make sure configuration is loaded and take no further action.
     */
    protected void onDeletedMessages(Context ctx, int total) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
    }

    public void onError(Context ctx, String id) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
    }

    @Override
    protected boolean onRecoverableError(Context ctx, String errorId) {
        if (!initialized) {
            // force initialization
            initialize(ctx);
        }
        // The base class decides whether the library retries.
        return super.onRecoverableError(ctx, errorId);
    }

    /**
     * Trimmed setting names from the manifest, or null when the key is absent.
     */
    private String[] notificationSettings;

    private String[] intentFlags;
    private int icon;
    private int notificationId;
    private String appName;
    /**
     * The activity opened when the notification is tapped, unless getTargetIntent supplies an
     * intent.
     */
    private Class targetComponent;

    private String messageTemplate, singleMessageTemplate;

    /**
     * Only messageTemplate is reset here. Every other field is filled by initialize.
     */
    public CysatoPushService() {
        this.messageTemplate = null;
    }

    /**
     * The bare Notification only carries the icon, ticker and time into the builder and is then
     * replaced by the built object.
     */
    private void showNotification(NotificationManager mNotificationManager, CharSequence ticker, CharSequence title, Intent intent) {
        Notification notification = new Notification();

        if (this.icon != 0)
            notification.icon = this.icon;
        notification.tickerText = ticker;
        notification.when = System.currentTimeMillis();

        // Request code 0 means a later notification reuses the same PendingIntent; its extras
        // are replaced so the count extra stays current.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The ticker is wrapped in a paragraph and passed through Html.fromHtml, so simple markup
        // in the message renders in the body text.
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(notification.icon).setTicker(notification.tickerText).setWhen(notification.when)
                .setContentTitle(title).setContentText(Html.fromHtml("<p>" + ticker + "</p>")).setContentIntent(contentIntent);
        // From API 26 a notification shows only on a channel; creating it again changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is named after the notification title, which is either the app label or
            // the configured title.
            mNotificationManager.createNotificationChannel(new NotificationChannel("cysato", title, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("cysato");
        }
        notification = builder.build();

        // Settings are applied after build by OR-ing bits into the built notification's public
        // flags and defaults fields.
        this.applyNotificationSettings(notification);

        // Because notificationId is fixed per instance, each call replaces the notification shown
        // before.
        mNotificationManager.notify(this.notificationId, notification);
    }

    /**
     * Each recognised name adds its bit, and unrecognised names are skipped without error.
     * Vibration is added only when the app holds the VIBRATE permission, because checkPermission
     * is consulted first.
     */
    private void applyNotificationSettings(Notification notification) {
        PackageManager pm = this.getPackageManager();
        if (notificationSettings != null) {
            int ic = this.notificationSettings.length;
            for (int i = 0; i < ic; i++) {
                if ("FLAG_AUTO_CANCEL".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                } else if ("FLAG_INSISTENT".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_INSISTENT;
                } else if ("FLAG_NO_CLEAR".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
                } else if ("FLAG_FOREGROUND_SERVICE".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_FOREGROUND_SERVICE;
                } else if ("FLAG_ONGOING_EVENT".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
                } else if ("FLAG_ONLY_ALERT_ONCE".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
                } else if ("FLAG_SHOW_LIGHTS".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
                } else if ("FLAG_NO_CLEAR".equals(notificationSettings[i])) {
                    notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
                } else if ("DEFAULT_VIBRATE".equals(notificationSettings[i])) {
                    // attempt to vibrate
                    if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.VIBRATE, this.getPackageName()))
                        notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
                } else if ("DEFAULT_ALL".equals(notificationSettings[i])) {
                    // DEFAULT_ALL sets every default bit at once, including vibration.
                    notification.defaults = notification.defaults | Notification.DEFAULT_ALL;
                } else if ("DEFAULT_SOUND".equals(notificationSettings[i])) {
                    notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                } else if ("DEFAULT_LIGHTS".equals(notificationSettings[i])) {
                    notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
                }
            }
        } else {
            // default flags
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            // With no settings configured, the notification gets auto-cancel, lights and sound,
            // plus vibration when the permission is granted.
            notification.defaults = notification.defaults | (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
            // attempt to vibrate
            if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(android.Manifest.permission.VIBRATE, this.getPackageName()))
                notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
        }
    }

    /**
     * A configured list adds only the recognised flags, so a list that omits
     * FLAG_ACTIVITY_NEW_TASK does not add it. With no list, setFlags replaces any existing flags
     * with FLAG_ACTIVITY_NEW_TASK alone.
     */
    private void setIntentFlags(Intent intente) {
// set the flags
        if (this.intentFlags != null) {
            int ic = this.intentFlags.length;
            for (int i = 0; i < ic; i++) {
                if ("FLAG_ACTIVITY_CLEAR_TOP".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                else if ("FLAG_ACTIVITY_SINGLE_TOP".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                else if ("FLAG_ACTIVITY_NEW_TASK".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else if ("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                else if ("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                else if ("FLAG_ACTIVITY_NO_HISTORY".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                else if ("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                else if ("FLAG_RECEIVER_REGISTERED_ONLY".equals(this.intentFlags[i]))
                    intente.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            }
        } else // default to a new task
            intente.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Subclasses may return their own tap intent for a given count. Returning null here makes
     * onMessage build the default intent.
     */
    protected Intent getTargetIntent(int count) {
        return null;
    }

    /**
     * Returns false on SDK versions below 8 and true otherwise. Before doing anything else it
     * calls checkDevice, and the library checks the device at that point.
     */
    public static boolean setup(Context ctx) {
        if (Build.VERSION.SDK_INT < 8) {
            Log.v(ctx.getPackageName() + "/CysatoPushService", "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }

        GCMRegistrar.checkDevice(ctx);

        // load the gcm id
        final String gcmid = GCMRegistrar.getRegistrationId(ctx);
        // An empty stored ID means the device is not yet registered. Registration then runs
        // asynchronously, and its result arrives later in onRegistered.
        if (gcmid.equals("")) {
            // load the GCM sender IDs
            try {
                PackageManager pm = ctx.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                // load the sender IDs
                Object s = metaData.get("cysato_push_sender_ids");
                String[] senderIds = Integer.class.isInstance(s) ? ctx.getString(((Integer) s).intValue()).trim().split(",") : (s.toString().trim().split(","));
                // attempt to register
                GCMRegistrar.register(ctx, senderIds);
            } catch (Exception ex) {
                Log.v("CysatoPushService", "Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", ex);
                // A missing or unreadable sender-ID entry is logged and then rethrown as a
                // RuntimeException, so setup fails loudly rather than returning false.
                throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", ex);
            }
        } else {
            // When an ID is already stored, it is set and broadcast at once, without waiting for a
            // callback.
            CysatoPushService.setGCMID(gcmid);
            // broadcast the push token
            Intent e = new Intent();
            e.setPackage(ctx.getPackageName());
            e.setAction(CYSATO_ACTION_PUSH_TOKEN);
            e.putExtra(Intent.EXTRA_TEXT, gcmid);
            ctx.sendBroadcast(e);
        }
        return true;
    }

    /**
     * Returns false on SDK versions below 8. Otherwise it asks the library to unregister, and the
     * outcome reaches this service through its unregistration callback.
     */
    public static boolean teardown(Context ctx) {
        if (Build.VERSION.SDK_INT < 8) {
            Log.v(ctx.getPackageName() + "/CysatoPushService", "This Android version does not support push notifications using Google Cloud Messaging.");
            return false;
        }
        // unregister
        GCMRegistrar.unregister(ctx);
        return true;
    }
    /**
     * The broadcast action whose EXTRA_TEXT carries the registration ID, sent from both
     * onRegistered and setup.
     */
    public static final String CYSATO_ACTION_PUSH_TOKEN = "CysatoPushService.PUSH_TOKEN";
    public static final String CYSATO_ACTION_PUSH_TOKEN_ERROR = "CysatoPushService.PUSH_TOKEN_ERROR";
}
