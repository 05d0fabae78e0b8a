/*
 * Holds one shared MyAccountFragment in a nested holder class, created on first initialization;
 * the private constructor prevents instantiating MyAccount itself.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class MyAccount {
    private final String TAG = "GartaNia MyAccountResponse";

    static class Singleton {
        private Singleton(){
        }
        public static final Fragment mInstance = new MyAccountFragment();
    }

   public static Fragment getInstance(){
        return Singleton.mInstance;
    }

    private MyAccount(){

    }

}
