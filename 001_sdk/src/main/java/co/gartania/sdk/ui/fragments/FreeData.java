/*
 * Hands out one shared free-data fragment, created lazily by the nested holder class when
 * getInstance is first called.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class FreeData {

    private final String TAG = "GartaNia FreeDataResponse";

    static class Singleton {
        public final static Fragment mInstance = new FreeDataFragment();

        private Singleton() {
        }
    }

    public static Fragment getInstance() {
        return Singleton.mInstance;
    }

    private FreeData() {
    }

}
