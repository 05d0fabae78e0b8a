package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import co.gartania.sdk.pojo.SettingsResponseObject;

/**
 * Use the {@link Notification#getInstance()} factory method to
 * obtain the shared notification settings fragment.
 */
public class Notification {

    private final String TAG = "GartaNia Notification";

    private Notification() {
    }

    public static Fragment getInstance() {
        return Singleton.mInstance;
    }

    /**
     * One fragment instance is created when this holder class is first loaded and is reused for
     * every later getInstance call, so the save view and settings held here are shared by every
     * user of the fragment.
     */
    public static class Singleton {
        public static final Fragment mInstance = new NotificationFragment();
        public static TextView tvSave;
        public static SettingsResponseObject settingsResponse;
    }
}
