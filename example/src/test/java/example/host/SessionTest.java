package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.strongswan.android.logic.VpnStateService;

import co.gartania.sdk.R;
import stub.gartania.DataSession;

/**
 * A metered session: the VPN connects, DataMonitorService counts the mobile bytes and reports them,
 * the session stops at the user's stop or at the limit, and the bill shows what the server charged.
 */
public class SessionTest extends GartaNiaHost {

    /**
     * This is bytes per MB, 1024 × 1024. It is a double, so products such as 250 * MB stay exact
     * and cannot overflow an int.
     */
    private static final double MB = 1048576;

    @Test
    public void userStopsTheSessionAndSeesTheBill() {
        readyToStart("+15550400", "session-pass");
        turnDial(250);
        startSession();

        DataSession running = server.accountByPhone("+15550400").sessions().get(0);
        // Dial 250 gives a limit of 262,144,000 bytes.
        assertEquals(250 * MB, running.dataLimitBytes(), 0);
        assertFalse(running.stopped());

        // hardly any data used: the courtesy alert warns of the minimum fee
        click(R.id.connect_disconnect_button);
        waitForText("Courtesy Alert");
        click(R.id.alert_yes);
        waitForText("Session Bill");

        assertTrue(running.stopped());
        // The $0.99 minimum fee plus the $0.49 service charge make $1.48.
        assertEquals(1.48, running.charge().total(), 0.001);
        assertTrue(shows("$ 0.99"));
        assertTrue(shows("$ 0.49"));
        assertTrue(shows("$ 1.48"));
        assertTrue(shows("Visa **** 4242"));
        assertEquals(VpnStateService.State.DISABLED, vpnState.getState());
    }

    @Test
    public void sessionStopsAtTheLimitAndTheServerBillsTheBytes() {
        readyToStart("+15550401", "limit-pass");
        turnDial(100);
        startSession();

        // the mobile counters pass the 100 MB limit; the next count stops the session
        setTraffic((int) (80 * MB), (int) (21 * MB));
        waitForText("Session Bill");

        DataSession session = server.accountByPhone("+15550401").sessions().get(0);
        assertTrue(session.stopped());
        // Both counters are billed: 105,906,176 bytes.
        assertEquals(101 * MB, session.consumedBytes(), 0);
        // 101 MB at $0.01 and the service charge
        assertEquals(1.50, session.charge().total(), 0.001);
        assertTrue(shows("101 MB"));
        assertTrue(shows("$ 1.01"));
        assertTrue(shows("$ 1.50"));
        assertEquals(VpnStateService.State.DISABLED, vpnState.getState());
    }

    @Test
    @Config(qualifiers = "de")
    public void sessionEndsWhereTheDecimalSeparatorIsAComma() {
        readyToStart("+15550402", "comma-pass");
        turnDial(250);
        startSession();
        stopSession();

        // The ended notification is posted with id 1.
        Notification ended = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(shadowOf(ended).getContentText().toString().startsWith("Session Ended"));
        assertTrue(shadowOf(ended).getContentText().toString().endsWith("Cost :$1.48"));
    }
}
