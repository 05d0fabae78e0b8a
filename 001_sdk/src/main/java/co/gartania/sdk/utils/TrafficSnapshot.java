/*
 * Holds one device-wide TrafficRecord, made with the no-argument TrafficRecord constructor, and an
 * empty map from uid to TrafficRecord. The constructor ignores its Context, so the map stays empty
 * unless a caller fills it through getApps. getAppName turns a package name into its label.
 */
package co.gartania.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class TrafficSnapshot {

    TrafficRecord device = null;
    HashMap<Integer, TrafficRecord> apps = new HashMap<Integer, TrafficRecord>();

    public TrafficSnapshot(Context ctxt) {
        device = new TrafficRecord();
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

        // A package the PackageManager cannot find leaves info null, so the label becomes
        // "(unknown)" instead of the exception reaching the caller.
        return (String) ((info != null) ? packageManager
                .getApplicationLabel(info) : "(unknown)");
    }
}
