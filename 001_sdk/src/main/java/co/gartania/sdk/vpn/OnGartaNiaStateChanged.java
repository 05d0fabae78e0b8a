package co.gartania.sdk.vpn;

import co.gartania.sdk.pojo.Session;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.utils.ServerError;

/**
 * Told by DataMonitorService how the VPN session goes: its state changes, the bill when it stopped,
 * errors, and the usage while it runs.
 */
public interface OnGartaNiaStateChanged {
    void onConnecting();

    void onConnected(Session session);

    void onDisconnecting();

    /**
     * The session was stopped and billed.
     */
    void onDisconnected(Session session, StopResponse stopResponse);

    void onDisabled();

    void onError(ServerError serverError);

    /**
     * New usage figures of the running session; may be called off the UI thread.
     */
    void updateUI(Session session);
}
