/*
 * Hands out one shared InstallVPNFragment, created when the nested Singleton holder class is first
 * initialized.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class InstallVPN {

    public static Fragment getInstallVPN(){
        return Singleton.installVPN;
    }

    static class Singleton {
        private Singleton(){

        }
        public static final Fragment installVPN = new InstallVPNFragment();
    }
}
