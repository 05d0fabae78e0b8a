package example.host;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

import co.gartania.sdk.pojo.DataUsageObject;
import co.gartania.sdk.utils.AlarmReceiver;
import co.gartania.sdk.utils.DeviceDataUsageStore;

/** The data-usage alarm: after a reboot, each sample adds only the traffic since the one before. */
public class DataUsageTest extends GartaNiaHost {

    @Test
    public void samplesAfterARebootAddOnlyTheNewTraffic() {
        Intent alarm = new Intent(AlarmReceiver.ACTION_DATA_USAGE);
        setTraffic(5000, 1000);
        new AlarmReceiver().onReceive(app, alarm);
        // the device restarts, and its counters begin again from zero
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reboot", true).commit();
        setTraffic(800, 200);
        new AlarmReceiver().onReceive(app, alarm);
        setTraffic(1300, 300);
        new AlarmReceiver().onReceive(app, alarm);

        DataUsageObject usage = new DeviceDataUsageStore(app).getDataUsage();
        assertEquals(6300, usage.getRxBytesEnd(), 0);
        assertEquals(1300, usage.getTxBytesEnd(), 0);
        assertEquals(7600, usage.getTotalBytesEnd(), 0);
    }
}
