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
 * If you use Google Cloud Messaging and wish to show a custom notification to the user, you can create your own service that extends from
 * CysatoPushService and override the getTargetIntent(int count) function.
 */
public class CysatoPushService extends GCMBaseIntentService {
	private Class targetComponent;
	private String appName;
	private int notificationId;
	private int icon;
	private String[] senderIds;
	private String messageTemplate;
	private String singleMessageTemplate;
	private String[] intentFlags;
	private String[] notificationSettings;
	private boolean initialized = false;
	private static final String TAG = "CysatoPushService";
    private static String gcmId = null;
    /**
     * The ID is static so every service instance shares it; each change is pushed to CysatoCore
     * and CysatoChatView as well, keeping all three in step.
     */
    private static void setGCMID(String gcmID) {
        gcmId = gcmID;
        CysatoCore.setGCMID(gcmId);
        CysatoChatView.setGCMID(gcmId);
    }
    public static String getGCMID() { return gcmId; }

	public CysatoPushService() {
		messageTemplate = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Load the manifest configuration before the base class dispatches any callback. Each
		// callback below repeats the check so the configuration is loaded whichever entry point
		// runs first.
		if(!initialized) initialize(this);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads all push settings from the application's <meta-data>. "cysato_push_sender_ids" and
	 * "cysato_notification_target" are required: if either is absent, or the application has no
	 * meta-data at all, a null is dereferenced and the error is rethrown as a RuntimeException.
	 * The other entries are optional.
	 */
	private void initialize(Context ctx) {
		initialized = true;
		try {
			PackageManager pm = ctx.getPackageManager();
			// Without GET_META_DATA, ai.metaData is null.
			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(),PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			this.icon = ai.icon;
			// One fixed ID per service instance, so each new push replaces the previous
			// notification instead of stacking. If the app has no label resource, a random ID
			// between 0 and Integer.MAX_VALUE is picked once.
			this.notificationId = ai.labelRes;
			if(this.notificationId == 0) this.notificationId = (int)Math.rint(Math.random()*Integer.MAX_VALUE);
			// set the defaults from the app.
			this.appName = ai.loadLabel(pm).toString();
			// and get any custom flags
			this.senderIds = metaData.get("cysato_push_sender_ids").toString().trim().split(",");
			// Null here means setIntentFlags applies its default of FLAG_ACTIVITY_NEW_TASK.
			this.intentFlags = null;
			// Each optional entry may be a string resource reference, which arrives as an Integer,
			// or a literal. Lists are comma separated and every item is trimmed, so
			// "FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP" yields two exact flag names.
			if(metaData.containsKey("cysato_notification_intent_flags")) {
				Object val = metaData.get("cysato_notification_intent_flags");
				if(Integer.class.isInstance(val)) {
					this.intentFlags = ctx.getString(((Integer)val).intValue()).trim().split(",");
				}
				else {
					this.intentFlags = val.toString().trim().split(",");
				}
				int l = this.intentFlags.length;
				for(int i=0;i<l;i++) {
					this.intentFlags[i] = this.intentFlags[i].trim();
				}
			}
			// Null here means applyNotificationSettings uses its built-in defaults.
			this.notificationSettings = null;
			if(metaData.containsKey("cysato_notification_settings")) {
				Object val = metaData.get("cysato_notification_settings");
				if(Integer.class.isInstance(val)) {
					this.notificationSettings = ctx.getString(((Integer)val).intValue()).trim().split(",");
				}
				else {
					this.notificationSettings = val.toString().trim().split(",");
				}
				int l = this.notificationSettings.length;
				for(int i=0;i<l;i++) {
					this.notificationSettings[i] = this.notificationSettings[i].trim();
				}
			}
			// Overrides the application label that was loaded above as the notification title.
			if(metaData.containsKey("cysato_notification_title")) {
				Object val = metaData.get("cysato_notification_title");
				if(Integer.class.isInstance(val)) {
					this.appName = ctx.getString(((Integer)val).intValue());
				}
				else {
					this.appName = val.toString().trim();
				}
			}
			if(metaData.containsKey("cysato_notification_text")) {
				Object val = metaData.get("cysato_notification_text");
				if(Integer.class.isInstance(val)) {
					this.messageTemplate = ctx.getString(((Integer)val).intValue());
				}
				else {
					this.messageTemplate = val.toString().trim();
				}
			}
			if(metaData.containsKey("cysato_notification_text_single")) {
				Object val = metaData.get("cysato_notification_text_single");
				if(Integer.class.isInstance(val)) {
					this.singleMessageTemplate = ctx.getString(((Integer)val).intValue());
				}
				else {
					this.singleMessageTemplate = val.toString().trim();
				}
			}
			// The class must be loadable by name, or Class.forName throws and initialization
			// fails.
			Object val = metaData.get("cysato_notification_target");
			if(Integer.class.isInstance(val)) {
				this.targetComponent = Class.forName(ctx.getString(((Integer)val).intValue()));
			}
			else {
				this.targetComponent = Class.forName(val.toString().trim());
			}
		}
		catch(Exception e) {
			// throw a RTE if the configuration can't be loaded.
			throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"cysato_push_sender_ids\" metadata entry is present.",e);
		}
	}

	@Override
	protected String[] getSenderIds(Context context) {
		if(!initialized) initialize(context);
		return this.senderIds;
	}

	@Override
	protected void onRegistered(Context context, String registration) {
		if(!initialized) initialize(context);
		CysatoPushService.setGCMID(registration);
	}

	@Override
	protected void onUnregistered(Context context, String registration) {
		if(!initialized) initialize(context);
		// Only clears the ID when GCMRegistrar still records a server registration. The literal
		// "<flush>" is passed on in place of an ID.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			// we are unregistering, which implies we aren't registered.
            CysatoPushService.setGCMID("<flush>");
		}
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		if(!initialized) initialize(context);
		String message = data.getStringExtra("message");
		// The "count" extra is required. A missing or non-numeric value throws
		// NumberFormatException.
		int count = Integer.parseInt(data.getStringExtra("count"));
		// okay, the template for the message is at this.messageTemplate, with the "replacements"
		// being {{count}}.
		Intent target = this.getTargetIntent(count);
		// A subclass's intent is used exactly as returned. The extras and manifest flags are only
		// applied to the default intent.
		if(target == null) {
			target = new Intent(context,targetComponent);
			target.putExtra("count", count);
			// set the flags based on what's in the <meta-data> tags or use an internal default.
			this.setIntentFlags(target);
		}
		// With the template "You have {{count}} messages" and count 3, the text becomes "You have
		// 3 messages". Without a template, the pushed "message" extra is shown unchanged.
		if(messageTemplate != null) message = messageTemplate.replace("{{count}}", String.valueOf(count));
		// Checked after the count template, so for a count of exactly 1 the single-message text
		// wins.
		if(count == 1 && this.singleMessageTemplate != null) message = this.singleMessageTemplate;
		showNotification((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE),
				message,
				this.appName,
				target);
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		if(!initialized) initialize(context);
	}

	@Override
	public void onError(Context context, String errorId) {
		if(!initialized) initialize(context);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if(!initialized) initialize(context);
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras,
	 * so tapping always delivers the latest count. The message is wrapped in <p> and parsed as
	 * HTML, so any markup in it is rendered.
	 */
	private void showNotification(NotificationManager nm,CharSequence message,CharSequence title,Intent target) {
		Notification notification = new Notification();
		// An icon of 0 means the app declares none, and the notification's own default is kept.
		if(this.icon != 0) notification.icon = this.icon;
		notification.tickerText = message;
		notification.when = System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, target, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, title, Html.fromHtml("<p>"+message+"</p>"), contentIntent);
        // set the flags and/or defaults
        this.applyNotificationSettings(notification);
        nm.notify(this.notificationId, notification);
	}

	/**
	 * Names must match exactly, and unknown names are ignored. Any configured list replaces the
	 * defaults entirely: "DEFAULT_SOUND" alone gives neither auto-cancel nor vibration.
	 */
	private void applyNotificationSettings(Notification target) {
        if(this.notificationSettings != null) {
            // we have some settings to apply.
            int l = this.notificationSettings.length;
            for(int i=0;i<l;i++) {
                if("FLAG_AUTO_CANCEL".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_AUTO_CANCEL;
                else if("FLAG_INSISTENT".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_INSISTENT;
                else if("FLAG_NO_CLEAR".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_NO_CLEAR;
                else if("FLAG_FOREGROUND_SERVICE".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                else if("FLAG_ONGOING_EVENT".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_ONGOING_EVENT;
                else if("FLAG_ONLY_ALERT_ONCE".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                else if("FLAG_SHOW_LIGHTS".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_SHOW_LIGHTS;
                else if("FLAG_NO_CLEAR".equals(this.notificationSettings[i])) target.flags |= Notification.FLAG_NO_CLEAR;
                else if("DEFAULT_VIBRATE".equals(this.notificationSettings[i])) target.defaults |= Notification.DEFAULT_VIBRATE;
                else if("DEFAULT_ALL".equals(this.notificationSettings[i])) target.defaults |= Notification.DEFAULT_ALL;
                else if("DEFAULT_SOUND".equals(this.notificationSettings[i])) target.defaults |= Notification.DEFAULT_SOUND;
                else if("DEFAULT_LIGHTS".equals(this.notificationSettings[i])) target.defaults |= Notification.DEFAULT_LIGHTS;
        	}
		}
		else {
	        // Defaults used when no "cysato_notification_settings" entry exists: dismiss on tap,
	        // with sound, vibration and lights.
	        target.flags |= Notification.FLAG_AUTO_CANCEL;
			target.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		}
	}

	/**
	 * A configured list replaces the default, so FLAG_ACTIVITY_NEW_TASK is set only if it is
	 * listed. Names must match exactly; others are ignored.
	 */
	private void setIntentFlags(Intent target) {
		if(this.intentFlags != null) {
			// we have some flags to apply.
			int l = this.intentFlags.length;
			for(int i=0;i<l;i++) {
				if("FLAG_ACTIVITY_CLEAR_TOP".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				else if("FLAG_ACTIVITY_SINGLE_TOP".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				else if("FLAG_ACTIVITY_NEW_TASK".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else if("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				else if("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				else if("FLAG_ACTIVITY_NO_HISTORY".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				else if("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				else if("FLAG_RECEIVER_REGISTERED_ONLY".equals(this.intentFlags[i])) target.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			}
		}
		else {
			// by default, we should start a new activity.
			target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	/**
	 * If the default Intent configuration isn't good enough for you very discerning tastes, you can override this function and provide one
	 * of your own. By default, the intent (created by CysatoPushService, the flags and extras defaulted by CysatoPushService as well) goes to the class specified
	 * in the cysato_notification_target meta-data entry in AndroidManifest.xml.
	 * @param count the count sent with the push message. 
	 * @return the Intent for the notification to trigger if the user selects it. If this value is null, the default is used.
	 */
	protected Intent getTargetIntent(int count) {
		// Returning null selects the default intent built in onMessage.
		return null;
	}
	
	/**
	 * Call this to start the Google Cloud Messaging push notification process. If the device is not yet registered a
	 * registration request is sent; otherwise the existing registration ID is used.
	 * @param c the application context. 
	 * @return true if push notifications are supported on this Android version, false otherwise.
	 */
	public static boolean setup(Context c) {
		// Returns before touching GCMRegistrar, so no registration is attempted on these versions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// we're older than Froyo. Barf.
			Log.v(c.getPackageName()+"/"+TAG,"This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		}
		// GCMRegistrar.checkDevice throws if the device cannot use GCM.
		GCMRegistrar.checkDevice(c);
		final String regId = GCMRegistrar.getRegistrationId(c);
		// An empty ID means the app is not registered yet. Registration completes asynchronously,
		// and the ID arrives later through onRegistered.
		if(regId.equals("")) {
			// we need to register.
			try {
				PackageManager pm = c.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = ai.metaData;
				Object val = metaData.get("cysato_push_sender_ids");
				// Sender IDs are read directly here because this static path has no initialized
				// service instance. The same Integer-or-literal rule as initialize applies.
				GCMRegistrar.register(c,(Integer.class.isInstance(val)?c.getString(((Integer)val).intValue()).trim():val.toString().trim()).split(","));
			}
			catch(Exception e) {
				// log and throw a RTE if the ID's are unavailable.
				Log.v("CysatoPushService","Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.",e);
				throw new RuntimeException("Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.",e);
			}
		}
		else {
			// A stored ID is published immediately, without a new registration round trip.
			CysatoPushService.setGCMID(regId);
		}
		return true;
	}

	/**
	 * Call this if you want to stop sending or receiving push notification messages.
	 * @param c the Application or Activity context.
	 * @return true if the request to unregister from push notifications was sent, false if this Android version does not support push notifications.
	 */
	public static boolean teardown(Context c) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// we're older than Froyo. Barf.
			Log.v(c.getPackageName()+"/"+TAG,"This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		}
		// Asynchronous; completion is reported through onUnregistered.
		GCMRegistrar.unregister(c);
		return true;
	}
}
