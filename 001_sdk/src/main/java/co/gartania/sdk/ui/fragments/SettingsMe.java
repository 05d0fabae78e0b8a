package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * The settings menu reached from the top bar's settings icon.
 */
public class SettingsMe {

    private final String TAG = "GartaNia SettingsMe";

    /**
     * One SettingsMeFragment is made on first use and returned by getInstance every time.
     */
    static class Singleton {
        public final static Fragment mInstance = new SettingsMeFragment();

        private Singleton() {
        }
    }

    public static Fragment getInstance() {
        return Singleton.mInstance;
    }

    private SettingsMe() {
    }

}
