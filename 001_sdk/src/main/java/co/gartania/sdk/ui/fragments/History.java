/*
 * Holds one shared HistoryFragment, created when the nested holder class is first loaded and
 * returned by getInstance; the holder also keeps the application reference that HistoryFragment
 * sets in onCreate.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

import co.gartania.sdk.GartaNiaApplication;

public class History {
    private final String TAG = "GartaNia History";

    static class Singleton {

        static GartaNiaApplication gartaniaApplication;

        public final static Fragment mInstance = new HistoryFragment();

        private Singleton() {

        }
    }

    public static Fragment getInstance() {
        return History.Singleton.mInstance;
    }

    private History() {
    }
}
