/*
 * Checks that the My Account screen shows figures read from the stub server. The first test runs
 * one metered session, raises the rate and gives a weekly plan afterwards, then opens My Account
 * to check the session count, data used, plan name and size, and days left. The second test checks
 * that a 3072 MB plan is shown in MB.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;

import co.gartania.sdk.R;

/** Settings → My Account: the profile, the savings and the data plan's days left, from the server. */
public class MyAccountTest extends GartaNiaHost {

    private static final int MB = 1048576;

    @Test
    public void myAccountShowsSessionsSavingsAndDaysLeft() {
        readyToStart("+15550995", "account-pass");
        turnDial(100);
        startSession();
        // 3 MB plus 1 MB of traffic gives the "4.0" waited for next, and later "4 MB" of total
        // session data.
        setTraffic(3 * MB, MB);
        waitForText("4.0");
        stopSession();
        this.<RatingBar>find(R.id.bill_rating).setRating(4);
        click(R.id.bill_submit);
        waitUntil("the bill to close", () -> findText("Session Bill") == null);

        // the price went up after the session, and the user got a week's plan
        server.setDefaultRate("+15550995", 0.02);
        server.giveDataPlan("+15550995", "Weekly 1 GB", 1024, 7);
        click(R.id.iv_settings);
        clickRow("My Account");
        // Waiting for the savings figure ensures that the screen has loaded the server's data
        // before any field is read.
        waitForText("50.0%");

        assertTrue(shows("+15550995"));
        assertEquals("1", text(R.id.tv_total_session));
        assertEquals("4 MB", text(R.id.tv_total_session_data));
        assertEquals("Weekly 1 GB", text(R.id.tv_plan_name));
        assertEquals("1024 MB", text(R.id.tv_fogg_data));
        // The plan was given for 7 days; the screen counts 6 days left.
        assertEquals("6 days left", text(R.id.tv_fogg_days_left));
    }

    @Test
    public void aPlanOverTwoGigabytesShowsItsWholeSize() {
        signUp("+15550996", "plan-pass");
        installVpn();
        server.giveDataPlan("+15550996", "Monthly 3 GB", 3072, 30);
        click(R.id.iv_settings);
        clickRow("My Account");
        waitForText("Monthly 3 GB");

        // Even at 3072 MB the size is printed in MB, with no conversion to GB.
        assertEquals("3072 MB", text(R.id.tv_fogg_data));
    }

    private String text(int id) {
        return this.<TextView>find(id).getText().toString();
    }
}
