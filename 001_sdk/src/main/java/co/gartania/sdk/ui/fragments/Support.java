package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * The help screen reached from the top bar's support icon.
 */
public class Support {

    private final String TAG = "GartaNia Support";

    /**
     * One SupportFragment is made on first use and returned by getHome every time.
     */
    static class Singleton {
        public final static Fragment mInstance = new SupportFragment();

        private Singleton() {
        }
    }

    public static Fragment getHome() {
        return Singleton.mInstance;
    }

    private Support() {
    }

}
