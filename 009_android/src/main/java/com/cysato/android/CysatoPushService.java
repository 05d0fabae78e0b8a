/*
 * Receives Google Cloud Messaging callbacks for the app and turns incoming pushes into status-bar
 * notifications. On first use, initialize reads the app's manifest meta-data (sender IDs, title,
 * text templates, icon, target activity, intent and notification flag names) into instance fields,
 * and every callback and onStartCommand checks the initialized flag first, so this runs once per
 * service instance. Registration IDs pass through setGCMID into a static field and into CysatoCore
 * and CysatoChatView, and are broadcast to the app's own package. onMessage builds a target
 * Intent, formats the text from templates and hands it to showNotification, which applies the
 * configured flags. The static setup and teardown start and end registration from app code.
 */
package com.cysato.android;

import android.app.Notification;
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

/**
 * Subclasses can override getTargetIntent to supply their own tap target; everything else is
 * configured through manifest meta-data.
 */
public class CysatoPushService extends GCMBaseIntentService {
  /**
   * Broadcast Intent that will succeed when the push token is generated.
   */
  public static final String CYSATO_ACTION_PUSH_TOKEN = "CysatoPushService.PUSH_TOKEN";
  /**
   * Broadcast Intent that will succeed when the push token request fails.
   */
  public static final String CYSATO_ACTION_PUSH_TOKEN_ERROR = "CysatoPushService.PUSH_TOKEN_ERROR";
  private static final String TAG = "CysatoPushService";

  /**
   * Static so getGCMID works without a service instance; null until an ID arrives through setup or
   * onRegistered.
   */
  protected static String gcmId = null;

  /**
   * One registration ID is pushed to this class, CysatoCore and CysatoChatView, so all three hold
   * the same value.
   */
  protected static void setGCMID(String newId) {
    CysatoPushService.gcmId = newId;
    CysatoCore.setGCMID(newId);
    CysatoChatView.setGCMID(newId);
  }

  /**
   * This property may not be set if you have not initialized Cysato yet.
   *
   * @return the GCM ID.
   */
  public static String getGCMID() {
    return CysatoPushService.gcmId;
  }

  private boolean initialized = false; // this flag will prevent us from reloading the manifest data in initialize.
  /**
   * Activity class opened when the notification is tapped; defaults to
   * CysatoNotificationTargetActivity when the manifest names none.
   */
  private Class targetComponent;
  private String appName;
  /**
   * Text template in which "{{count}}" is replaced by the pushed count; when null, the pushed
   * message text is shown as it came.
   */
  private String messageTemplate;
  /**
   * Used instead of messageTemplate when the count is exactly 1.
   */
  private String singleMessageTemplate;
  /**
   * notificationId is passed to every notify call, so each new push replaces the previous
   * notification instead of adding another.
   */
  private int icon, notificationId;
  /**
   * Comma-separated manifest values after splitting; intentFlags and notificationSettings stay
   * null when their keys are absent, which selects the default branches in setIntentFlags and
   * applyNotificationSettings.
   */
  private String[] senderIds, intentFlags, notificationSettings;

  public CysatoPushService() {
    this.messageTemplate = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Initialization runs before the base class dispatches the intent, so the handlers below see
    // the manifest values.
    if (!this.initialized)
      initialize(this);
    return super.onStartCommand(intent, flags, startId);
  }

  private void initialize(Context ctx) {
    // Set before the reads, so a failure part-way is not retried on later callbacks; fields not
    // reached keep whatever they held.
    this.initialized = true;
    try {
      PackageManager pm = ctx.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      this.icon = ai.icon;
      // The label resource ID doubles as the notification ID; without a label, a random int
      // between 0 and Integer.MAX_VALUE is drawn each time a service instance initializes.
      this.notificationId = ai.labelRes;
      if (this.notificationId == 0)
        this.notificationId = (int) Math.rint(Math.random() * (double) Integer.MAX_VALUE);
      this.appName = ai.loadLabel(pm).toString();
      Log.v(TAG,"------------------------------------------------");
      Log.v(TAG,String.valueOf(bundle));
      Log.v(TAG,"------------------------------------------------");
      // A meta-data value may be an Integer, read as a string resource ID through getString, or a
      // literal converted with toString; each key below follows the same pattern.
      Object val = bundle.get("cysato_push_sender_ids");
      if (Integer.class.isInstance(val)) {
        this.senderIds = ctx.getString(((Integer)val).intValue()).trim().split(",");
      } else
        this.senderIds = val.toString().trim().split(",");
      this.intentFlags = null;
      if (bundle.containsKey("cysato_notification_intent_flags")) {
        val = bundle.get("cysato_notification_intent_flags");
        if (Integer.class.isInstance(val))
          this.intentFlags = ctx.getString(((Integer) val).intValue()).trim().split(",");
        else
          this.intentFlags = val.toString().trim().split(",");
        // Each piece is trimmed so "FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP" yields two
        // names that match exactly in setIntentFlags.
        int l = this.intentFlags.length;
        for (int i = 0; i < l; i++)
          this.intentFlags[i] = this.intentFlags[i].trim();
      }
      this.notificationSettings = null;
      if (bundle.containsKey("cysato_notification_settings")) {
        val = bundle.get("cysato_notification_settings");
        if (Integer.class.isInstance(val))
          this.notificationSettings = ctx.getString(((Integer) val).intValue()).trim().split(",");
        else
          this.notificationSettings = val.toString().trim().split(",");
        int l = this.notificationSettings.length;
        for (int i = 0; i < l; i++)
          this.notificationSettings[i] = this.notificationSettings[i].trim();
      }
      // Replaces the app label loaded above as the notification title.
      if (bundle.containsKey("cysato_notification_title")) {
        val = bundle.get("cysato_notification_title");
        if (Integer.class.isInstance(val))
          this.appName = ctx.getString(((Integer) val).intValue());
        else
          this.appName = val.toString().trim();
      }
      if (bundle.containsKey("cysato_notification_text")) {
        val = bundle.get("cysato_notification_text");
        if (Integer.class.isInstance(val))
          this.messageTemplate = ctx.getString(((Integer) val).intValue());
        else
          this.messageTemplate = val.toString().trim();
      }
      if (bundle.containsKey("cysato_notification_text_single")) {
        val = bundle.get("cysato_notification_text_single");
        if (Integer.class.isInstance(val))
          this.singleMessageTemplate = ctx.getString(((Integer) val).intValue());
        else
          this.singleMessageTemplate = val.toString().trim();
      }
      // Read with getInt, so the value is taken as an integer such as a drawable resource ID.
      if (bundle.containsKey("cysato_notification_icon"))
        this.icon = bundle.getInt("cysato_notification_icon");
      // Class.forName needs a fully qualified class name; if it throws, the handler below logs it
      // and targetComponent is left unset, though every other setting has already been read.
      if (bundle.containsKey("cysato_notification_target")) {
        val = bundle.get("cysato_notification_target");
        if (Integer.class.isInstance(val))
          this.targetComponent = Class.forName(ctx.getString( ((Integer) val).intValue() ));
        else
          this.targetComponent = Class.forName(val.toString().trim());
      } else
        this.targetComponent = CysatoNotificationTargetActivity.class;
    } catch (Exception e) {
      Log.v(TAG,"Exception in CysatoPushService:" + e.getMessage(), e);
    }
  }

  @Override
  /**
   * This function returns the Google Cloud Messaging sender IDs read from the AndroidManifest.xml file.
   */
  protected String[] getSenderIds(Context ctx) {
    // Guarded like every callback so the manifest values are loaded whichever entry point runs
    // first.
    if (!this.initialized)
      initialize(ctx);
    return this.senderIds;
  }

  @Override
  /**
   * This function is called when a registration request for GCM is called successfully. The registrationId is used by Cysato to refer to the device to be notified.
   */
  protected void onRegistered(Context context, String registrationId) {
    if (!this.initialized)
      initialize(context);
    CysatoPushService.setGCMID(registrationId);
    Intent it = new Intent();
    // setPackage limits the broadcast to this app's receivers, which read the ID from EXTRA_TEXT.
    it.setPackage(getPackageName());
    it.setAction(CYSATO_ACTION_PUSH_TOKEN);
    it.putExtra(Intent.EXTRA_TEXT, registrationId);
    sendBroadcast(it);
  }

  @Override
  /**
   * This function is called when GCM has unregistered us.
   */
  protected void onUnregistered(Context context, String registrationId) {
    if (!this.initialized)
      initialize(context);
    // Only when the ID is marked as registered on the server is the marker value "<flush>" pushed
    // to the listeners in place of an ID.
    if (GCMRegistrar.isRegisteredOnServer(context)) {
      // we need to flush the id from the server.
      CysatoPushService.setGCMID("<flush>");
    }
  }

  @Override
  /**
   * This function will handle a received push notification. We're going to create a notification that opens the
   * target activity when the user clicks on it.
   */
  protected void onMessage(Context context, Intent intent) {
    if (!this.initialized)
      initialize(context);
    // Pushes lacking either extra are dropped; "count" must be a decimal string, as parseInt
    // throws NumberFormatException on anything else.
    if (!intent.hasExtra("count") || !intent.hasExtra("message"))
      return;
    String message = intent.getStringExtra("message");
    int count = Integer.parseInt(intent.getStringExtra("count"));
    // A subclass may return a ready Intent; only the default path adds the count extra and the
    // configured flags.
    Intent outgoingTarget = getTargetIntent(count);
    if (outgoingTarget == null) {
      outgoingTarget = new Intent(context, this.targetComponent);
      outgoingTarget.putExtra("count", count);
      setIntentFlags(outgoingTarget);
    }
    // if template is not null, set the message text with the message template
    if (this.messageTemplate != null)
      message = this.messageTemplate.replace("{{count}}", String.valueOf(count));
    if (count == 1 && this.singleMessageTemplate != null)
      message = this.singleMessageTemplate;

    // create the notification.
    showNotification((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), message, this.appName, outgoingTarget);
  }

  @Override
  /**
   * This function is called when GCM has deleted messages sent to us. We ignore this.
   */
  protected void onDeletedMessages(Context context, int total) {
    if (!this.initialized)
      initialize(context);
  }

  @Override
  /**
   * This function is called when GCM throws an error with our request.
   */
  public void onError(Context context, String errorId) {
    if (!this.initialized)
      initialize(context);
  }

  @Override
  /**
   * This function is called when GCM throws a recoverable error with our request. Again, we're going to ignore this.
   */
  protected boolean onRecoverableError(Context context, String errorId) {
    if (!this.initialized)
      initialize(context);
    return super.onRecoverableError(context, errorId);
  }

  private void showNotification(NotificationManager nm, CharSequence message, CharSequence title, Intent target) {
    Notification notification = new Notification();
    // With icon 0 the notification's own icon field is left as constructed.
    if (this.icon != 0)
      notification.icon = this.icon;
    notification.tickerText = message;
    notification.when = System.currentTimeMillis();
    // Request code 0 and FLAG_UPDATE_CURRENT: an existing matching PendingIntent has its extras
    // replaced with the new ones, and intent extras are not part of that match.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, target, PendingIntent.FLAG_UPDATE_CURRENT);
    // The message is wrapped in a paragraph and parsed as HTML, so markup in the push or template
    // is rendered rather than shown literally.
    notification.setLatestEventInfo(this, title, Html.fromHtml("<p>"+message+"</p>"), contentIntent);
    applyNotificationSettings(notification);
    nm.notify(this.notificationId, notification);
  }

  private void applyNotificationSettings(Notification n) {
    PackageManager pm = getPackageManager();
    // Names are matched exactly and unknown names are ignored; flags and defaults accumulate with
    // OR, so order in the list does not matter.
    if (this.notificationSettings != null) {
      int l = this.notificationSettings.length;
      for (int i = 0; i < l; i++) {
        if ("FLAG_AUTO_CANCEL".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_AUTO_CANCEL;
        else if ("FLAG_INSISTENT".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_INSISTENT;
        else if ("FLAG_NO_CLEAR".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_NO_CLEAR;
        else if ("FLAG_FOREGROUND_SERVICE".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        else if ("FLAG_ONGOING_EVENT".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_ONGOING_EVENT;
        else if ("FLAG_ONLY_ALERT_ONCE".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        else if ("FLAG_SHOW_LIGHTS".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_SHOW_LIGHTS;
        else if ("FLAG_NO_CLEAR".equals(this.notificationSettings[i]))
          n.flags |= Notification.FLAG_NO_CLEAR;
        else if ("DEFAULT_VIBRATE".equals(this.notificationSettings[i])) {
          // Vibration is added only when the app holds the VIBRATE permission.
          if (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.VIBRATE", getPackageName()))
            n.defaults |= Notification.DEFAULT_VIBRATE;
        } else if ("DEFAULT_ALL".equals(this.notificationSettings[i]))
          n.defaults |= Notification.DEFAULT_ALL;
        else if ("DEFAULT_SOUND".equals(this.notificationSettings[i]))
          n.defaults |= Notification.DEFAULT_SOUND;
        else if ("DEFAULT_LIGHTS".equals(this.notificationSettings[i]))
          n.defaults |= Notification.DEFAULT_LIGHTS;
      }
    } else {
      // With no settings configured: cancel on tap, default lights and sound, and vibration if
      // permitted.
      n.flags |= Notification.FLAG_AUTO_CANCEL;
      n.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
      if (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.VIBRATE", getPackageName()))
        n.defaults |= Notification.DEFAULT_VIBRATE;
    }
  }

  private void setIntentFlags(Intent target) {
    if (this.intentFlags != null) {
      int l = this.intentFlags.length;
      for (int i = 0; i < l; i++) {
        // Each recognised name adds its flag; unrecognised names are skipped.
        if ("FLAG_ACTIVITY_CLEAR_TOP".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        else if ("FLAG_ACTIVITY_SINGLE_TOP".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        else if ("FLAG_ACTIVITY_NEW_TASK".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        else if ("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        else if ("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        else if ("FLAG_ACTIVITY_NO_HISTORY".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        else if ("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        else if ("FLAG_RECEIVER_REGISTERED_ONLY".equals(this.intentFlags[i]))
          target.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
      }
    } else
      target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /**
   * Hook for subclasses: return an Intent to open for this count, or null to build one from
   * targetComponent.
   */
  protected Intent getTargetIntent(int count) {
    return null;
  }

  public static boolean setup(Context c) {
    // Below API level 8 nothing is registered and false is returned; the same check guards
    // teardown.
    if (Build.VERSION.SDK_INT < 8) {
      Log.v(c.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
      return false;
    }
    GCMRegistrar.checkDevice(c);
    String regID = GCMRegistrar.getRegistrationId(c);
    // An empty stored ID starts a fresh registration, whose result later arrives through
    // onRegistered; a stored ID is announced at once instead.
    if (regID.equals("")) {
      try {
        PackageManager pm = c.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        String[] sender = null;
        Object val = bundle.get("cysato_push_sender_ids");
        if (Integer.class.isInstance(val)) {
          sender = c.getString(((Integer) val).intValue()).trim().split(",");
        } else
          sender = val.toString().trim().split(",");
        // Registration uses the same meta-data key and Integer-or-literal reading as initialize.
        GCMRegistrar.register(c, sender);
      } catch (Exception e) {
        // Any failure, including a missing key, is logged and rethrown unchecked, so setup never
        // returns false for it.
        Log.v(TAG, "Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", e);
        throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.", e);
      }
    } else {
      // we have a push token. Notify any system that may be listening, specifically CysatoCore
      CysatoPushService.setGCMID(regID);
      // Same broadcast as onRegistered, so listeners handle a cached ID and a new one alike.
      Intent it = new Intent();
      it.setPackage(c.getPackageName());
      it.setAction(CYSATO_ACTION_PUSH_TOKEN);
      it.putExtra(Intent.EXTRA_TEXT, regID);
      c.sendBroadcast(it);
    }
    return true;
  }

  public static boolean teardown(Context c) {
    if (Build.VERSION.SDK_INT < 8) {
      Log.v(c.getPackageName() + "/" + TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
      return false;
    }
    // Completion is reported back through onUnregistered.
    GCMRegistrar.unregister(c);
    return true;
  }
}
