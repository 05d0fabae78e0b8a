/*
 * Listener that NetworkStateReceiver calls with true when connected, otherwise false.
 */
package co.gartania.sdk.utils;

public interface OnNetworkStateChange {
    void onStateChanged(Boolean state);
}
