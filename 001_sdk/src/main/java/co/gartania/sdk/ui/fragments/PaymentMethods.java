/*
 * Keeps one shared PaymentMethodsFragment, created when the nested Singleton class first loads,
 * and the static card array that the fragment and its listeners read and write.
 */
package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

import co.gartania.sdk.pojo.PaymentMethodResponse;

public class PaymentMethods
{
    private final String TAG = "Acme PaymentMethodsResponse";
    private PaymentMethods()
    {}
    public static class Singleton
    {
        public static final Fragment mInstance = new PaymentMethodsFragment();
        public static PaymentMethodResponse[] paymentResponseObject = null;
    }
    public static Fragment getInstance()
    {
        return Singleton.mInstance;
    }
}
