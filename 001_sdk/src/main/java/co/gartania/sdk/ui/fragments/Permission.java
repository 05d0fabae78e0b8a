/*
 * Hands out one shared PermissionFragment, created when the private nested Singleton class first
 * loads. Neither class can be instantiated from outside.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

public class Permission
{
    private final String TAG = "Acme PermissionResponse";
    private Permission()
    {}
    static class Singleton
    {
        private Singleton()
        {}
        public static final Fragment mInstance = new PermissionFragment();
    }
    public static Fragment getInstance()
    {
        return Singleton.mInstance;
    }
}
