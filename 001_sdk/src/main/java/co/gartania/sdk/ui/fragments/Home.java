/*
 * Returns one shared HomeFragment, which is created when the nested holder class is first loaded.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class Home {
    private final String TAG = "GartaNia_Home";

    static class Singleton {

        public final static Fragment mInstance = new HomeFragment();

        private Singleton() {

        }
    }

    public static Fragment getInstance() {
        return Home.Singleton.mInstance;
    }
}
