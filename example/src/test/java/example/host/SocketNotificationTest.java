package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.strongswan.android.logic.VpnStateService;

import co.gartania.sdk.R;
import stub.gartania.DataSession;

/** Notifications the server pushes over socket.io: shown and acknowledged; VPN_DISCONNECT ends the session. */
public class SocketNotificationTest extends GartaNiaHost {

    @Test
    public void pushedNotificationIsShownAndAcknowledged() {
        signUp("+15550980", "socket-pass");
        installVpn();
        String device = deviceId();
        waitUntil("the socket to say init", () -> server.socketReady(device));

        // pushNotification returns a key for this one push, and acked() with that key tells
        // whether the app acknowledged it.
        String ack = server.pushNotification(device, "OFFER", "Half price data tonight");
        waitUntil("the acknowledgement", () -> server.acked(ack));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled rather than read at once, since the notification may be posted only after the
        // acknowledgement arrives.
        waitUntil("the notification", () -> shadowOf(notifications).getNotification(1) != null);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Half price data tonight", shadowOf(shown).getContentText().toString());
        // on a channel that exists, or SDK 26 and later would not show it
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void vpnDisconnectStopsTheRunningSession() {
        readyToStart("+15550981", "socket-pass");
        String device = deviceId();
        waitUntil("the socket to say init", () -> server.socketReady(device));
        turnDial(150);
        startSession();

        String ack = server.pushNotification(device, "VPN_DISCONNECT", "Your session was stopped");
        // Session Bill appearing marks the end of the session, so the acknowledgement, the stopped
        // session and the DISABLED VPN state are checked only after it.
        waitForText("Session Bill");
        assertTrue(server.acked(ack));
        DataSession session = server.accountByPhone("+15550981").sessions().get(0);
        assertTrue(session.stopped());
        assertEquals(VpnStateService.State.DISABLED, vpnState.getState());
        waitForText("Start");
    }

    private String deviceId() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("unique_id", null);
    }
}
