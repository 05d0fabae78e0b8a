package co.gartania.sdk.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Samples the device's data usage on a repeating alarm: each alarm records the device and carrier
 * byte counters in DeviceDataUsageStore.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_DATA_USAGE = "co.gartania.sdk.action.DATA_USAGE";

    /**
     * Time between two samples.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_HOUR;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_DATA_USAGE.equals(intent.getAction())) {
            return;
        }
        DeviceDataUsageStore store = new DeviceDataUsageStore(context);
        try {
            store.insertDataUsage(new TrafficSnapshotUsage(context));
        } finally {
            store.close();
        }
    }

    /**
     * Schedules the repeating sample alarm when enable is true and cancels it otherwise.
     */
    public static void setDataUsageServiceAlarm(Context context, boolean enable) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_DATA_USAGE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (enable) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
