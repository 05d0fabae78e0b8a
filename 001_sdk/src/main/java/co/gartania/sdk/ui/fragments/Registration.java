package co.gartania.sdk.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Signing up or in with phone number and password, and adding a payment card.
 */
public class Registration {

    private final String TAG = "GartaNia Registration";

    /**
     * Both fragments are made once, on first use of Singleton, and the same instances are returned
     * every time, so their fields keep values between visits.
     */
    public static class Singleton {
        public final static Fragment mInstance = new RegistrationFragment();
        public final static Fragment addPayment = new RegisterAddPaymentFragment();

        /**
         * Set by the screens that open the add-card screen (Home, Payment methods): it then shows
         * its top bar with the back arrow.
         */
        public static boolean addpaymentHeaderflag;

        private Singleton() {
        }
    }

    public static Fragment getInstance() {
        return Singleton.mInstance;
    }

    /**
     * The add-card screen; after the card is saved it goes back to the screen that opened it.
     */
    public static Fragment getRegisterAddPayment() {
        return Singleton.addPayment;
    }

    private Registration() {
    }

}
