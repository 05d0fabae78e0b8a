package co.gartania.sdk.vpn;

import android.content.Context;

import co.gartania.sdk.pojo.Session;

import org.strongswan.android.logic.VpnStateService;

/**
 * VPN control that DataMonitorService hands to the application for the screens.
 */
public interface VpnOperationHelper {
    /**
     * Starts a session on the server and then the VPN.
     */
    void startVPN();

    void stopVPN();

    /**
     * Sends again the stop of a session whose stop request failed earlier.
     */
    void sessionStop();

    /**
     * The last VPN state seen, or null before any.
     */
    VpnStateService.State getState();

    /**
     * Hands over the session and the context to work with, and processes the current state.
     */
    void operate(Session session, Context context);

    /**
     * Replays the last state so the screens can refresh.
     */
    void updateState();
}
