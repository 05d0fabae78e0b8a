/*
 * Builds a device-wide TrafficRecord plus one TrafficRecord per uid of every installed
 * application, keyed by uid. The constructor does all the work in two passes. First it collects
 * each uid's package name and label. Then it creates the records from those two maps. getAppName
 * supplies the label, using "(unknown)" when the package cannot be resolved.
 */
package co.gartania.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class TrafficSnapshotUsage {

    TrafficRecord device = null;
    HashMap<Integer, TrafficRecord> apps = new HashMap<Integer, TrafficRecord>();

    public TrafficSnapshotUsage(Context ctxt) {
        device = new TrafficRecord();

        HashMap<Integer, String> appPackageNames = new HashMap<Integer, String>();
        HashMap<Integer, String> appNames = new HashMap<Integer, String>();

        PackageManager pm = ctxt.getPackageManager();

        // Both maps are keyed by uid. When several packages share a uid, the package iterated last
        // overwrites the earlier name and label, so each uid keeps exactly one pair.
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            appPackageNames.put(app.uid, app.packageName);
            appNames.put(app.uid,getAppName(pm,app.packageName));
        }

        // The keys of appPackageNames and appNames are the same set, so each lookup here finds a
        // value for the uid.
        for (Integer uid : appPackageNames.keySet()) {
            apps.put(uid, new TrafficRecord(uid, appPackageNames.get(uid),
                    appNames.get(uid)));
        }
    }

    public TrafficRecord getDevice() {
        return (device);
    }

    public HashMap<Integer, TrafficRecord> getApps() {
        return apps;
    }

    private String getAppName(PackageManager packageManager, String packageName) {
        ApplicationInfo info = null;

        try {
            info = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: fall back to the placeholder label
        }

        return (String) ((info != null) ? packageManager
                .getApplicationLabel(info) : "(unknown)");
    }
}
