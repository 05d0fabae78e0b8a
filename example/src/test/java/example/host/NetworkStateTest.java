package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.strongswan.android.logic.VpnStateService;

import co.gartania.sdk.R;
import stub.gartania.DataSession;

/** Connectivity changes: they reach the screens that listen, and Wi-Fi ends a running session. */
public class NetworkStateTest extends GartaNiaHost {

    @Test
    public void lostAndRegainedConnectionReachTheListeners() {
        readyToStart("+15550990", "network-pass");
        // Set after the app loaded the status, so $0.02 can only show once the status is fetched
        // again.
        server.setDefaultRate("+15550990", 0.02);

        // The new state is only noticed once the broadcast is sent.
        setOffline();
        connectivityChanged();
        waitForText("No internet connectivity.");

        // back online, Home asks for the status again and shows the new rate
        setMobile();
        connectivityChanged();
        waitForText("$ 0.02");
        assertTrue(findText("No internet connectivity.") == null);
    }

    @Test
    public void wifiEndsTheRunningSession() {
        readyToStart("+15550991", "network-pass");
        turnDial(200);
        startSession();

        // Going to Wi-Fi stops the server session and turns the VPN off.
        setWifi();
        connectivityChanged();
        waitForText("Session Bill");
        DataSession session = server.accountByPhone("+15550991").sessions().get(0);
        assertTrue(session.stopped());
        assertEquals(VpnStateService.State.DISABLED, vpnState.getState());
    }

    /** The system's broadcast that the active network changed. */
    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idle so the receivers run before the test goes on.
        idle();
    }
}
