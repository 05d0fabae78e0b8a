package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * The overlay that GartaNia.showAlert() adds on top of the container.
 */
public class Alert {

    private final String TAG = "GartaNia Alert";

    static class Singleton {
        /**
         * Created when Singleton is first used; every getInstance call then returns this same
         * fragment.
         */
        public final static Fragment mInstance = new AlertFragment();

        private Singleton() {
        }
    }

    public static Fragment getInstance() {
        return Singleton.mInstance;
    }

    private Alert() {
    }

}
