/*
 * Runs a session, stops it by confirming the alert, rates the bill four stars with a comment and
 * submits. The server's session then holds the rating and comment, and the bill's submit button is
 * gone.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.RatingBar;

import org.junit.Test;

import co.gartania.sdk.R;
import stub.gartania.DataSession;

/** Rating a bill: the stars and the comment reach the server and the bill closes. */
public class RatingTest extends GartaNiaHost {

    @Test
    public void userRatesTheBill() {
        readyToStart("+15550500", "rate-pass");
        turnDial(250);
        startSession();
        // Stopping goes through the connect/disconnect button and the alert's yes, which leads to
        // the bill.
        click(R.id.connect_disconnect_button);
        click(R.id.alert_yes);
        waitForText("Session Bill");

        RatingBar stars = find(R.id.bill_rating);
        stars.setRating(4);
        type(R.id.bill_comment, "Fast and cheap");
        click(R.id.bill_submit);
        waitUntil("the bill to close", () -> findText("Session Bill") == null);

        DataSession session = server.accountByPhone("+15550500").sessions().get(0);
        // The rating is stored as an Integer, so it is compared with Integer.valueOf(4), not an
        // int.
        assertEquals(Integer.valueOf(4), session.rating());
        assertEquals("Fast and cheap", session.comment());
        // With the bill closed, find returns null for its submit button.
        assertNull(find(R.id.bill_submit));
    }
}
