package co.gartania.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The first screen, and the one every 401 goes back to: it asks the server about this device and
 * goes on to Registration, InstallVPN or UI.
 */
public class Splash {

    private final String TAG = "GartaNia Splash";

    static class Singleton {
        public final static Fragment mInstance = new SplashFragment();

        private Singleton() {
        }
    }

    /**
     * tabIndex is the UI page shown once the device is signed in; it is saved under "tabIndex".
     */
    public static Fragment getInstance(int tabIndex) {
        // Each call replaces the arguments of the one shared SplashFragment, so the tabIndex of
        // the last call is the one used.
        Bundle args = new Bundle();
        args.putInt("tabIndex", tabIndex);
        Singleton.mInstance.setArguments(args);
        return Singleton.mInstance;
    }

    private Splash() {
    }

}
