/*
 * Hands out one shared change-password fragment, created by the nested holder class the first time
 * getInstance is called and returned on every later call.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class ChangePassword {

    private final String TAG = "GartaNia ChangePasswordResponse";

    static class Singleton {
        public final static Fragment mInstance = new ChangePasswordFragment();

        private Singleton() {
        }
    }

    public static Fragment getInstance() {
        return Singleton.mInstance;
    }

    private ChangePassword() {
    }

}
