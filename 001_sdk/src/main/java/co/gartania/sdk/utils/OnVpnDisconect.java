/*
 * Callback that SocketNotificationService invokes when a notification's data type is
 * VPN_DISCONNECT.
 */
package co.gartania.sdk.utils;

public interface OnVpnDisconect {
    void onStopVpn();
}
