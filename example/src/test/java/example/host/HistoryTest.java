/*
 * Drives the host app through a finished session and what follows it. The first test stops a
 * session, then rates and closes its bill. It finds that session in History, restarts it from the
 * row, and checks on the stub server that a second session began with the same limit. The second
 * test destroys the screen and then reopens the bill from the session-ended notification.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.RatingBar;

import org.junit.Test;
import org.strongswan.android.logic.VpnStateService;

import java.util.List;

import co.gartania.sdk.R;
import stub.gartania.DataSession;

/** History: the past sessions from the server, the last bill, and starting a session again. */
public class HistoryTest extends GartaNiaHost {

    /**
     * Bytes per MB, as a double so that 250 * MB (262144000.0) can be compared with
     * dataLimitBytes() under a zero delta.
     */
    private static final double MB = 1048576;

    @Test
    public void pastSessionIsListedAndStartsAgainFromItsRow() {
        readyToStart("+15550950", "history-pass");
        turnDial(250);
        startSession();
        stopSession();
        // Rating and submitting closes the bill; waitUntil blocks until the "Session Bill" title
        // is gone, so that the History tab can be reached.
        this.<RatingBar>find(R.id.bill_rating).setRating(5);
        click(R.id.bill_submit);
        waitUntil("the bill to close", () -> findText("Session Bill") == null);

        clickText("History");
        // History is the pager's page 0; after the restart the pager moves to page 1, where Stop
        // shows.
        assertEquals(0, this.<ViewPager>find(R.id.pager).getCurrentItem());
        waitForText("0 MBs purchased of 250.0 MBs");
        assertTrue(shows("$ 1.48"));
        // The row is found by its total. Swiping it open reveals tv_start, which asks for
        // confirmation and shows the old 250 MB limit before starting.
        swipeOpen("$ 1.48");
        click(R.id.tv_start);
        waitForText("Max. Data Limit:250.0");
        click(R.id.alert_yes);
        waitUntil("the session to run", () -> vpnState.getState() == VpnStateService.State.CONNECTED);

        assertEquals(1, this.<ViewPager>find(R.id.pager).getCurrentItem());
        waitForText("Stop");
        // Index 0 is the first session, which is already stopped. Index 1 is the restarted one, a
        // new session rather than a reuse, carrying the same 262144000-byte limit.
        List<DataSession> sessions = server.accountByPhone("+15550950").sessions();
        assertEquals(2, sessions.size());
        assertEquals(250 * MB, sessions.get(1).dataLimitBytes(), 0);
        assertTrue(sessions.get(0).stopped());
        stopSession();
    }

    @Test
    public void endOfSessionNotificationOpensTheLastBill() {
        readyToStart("+15550951", "bill-pass");
        turnDial(300);
        startSession();
        stopSession();

        // the user leaves and later taps the "Session Ended" notification
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The session-ended notification is looked up under id 1.
        Notification ended = shadowOf(notifications).getNotification(1);
        assertTrue(shadowOf(ended).getContentText().toString().startsWith("Session Ended"));
        // Once the activity is destroyed, the bill can only come from the intent that the
        // notification's PendingIntent wraps, which is launched next.
        controller.pause().stop().destroy();
        launch(shadowOf(ended.contentIntent).getSavedIntent());

        waitForText("Session Bill");
        assertEquals(0, this.<ViewPager>find(R.id.pager).getCurrentItem());
        assertTrue(shows("$ 0.99"));
        assertTrue(shows("$ 1.48"));
        assertTrue(shows("Visa **** 4242"));
    }
}
