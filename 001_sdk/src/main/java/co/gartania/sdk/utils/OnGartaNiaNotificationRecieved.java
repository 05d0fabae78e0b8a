/*
 * Callback interface with a single no-argument method, onPaymentSucess.
 */
package co.gartania.sdk.utils;

public interface OnGartaNiaNotificationRecieved {
    void onPaymentSucess();
}
