/*
 * Callback interface with one no-argument method, onRated, for implementers.
 */
package co.gartania.sdk.utils;

public interface OnBillRated {
    void onRated();
}
