package example.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import co.gartania.sdk.R;
import co.gartania.sdk.ui.GartaNia;

/** The support screen from the top bar, and the alert a host shows with GartaNia.showAlert(). */
public class SupportAndAlertTest extends GartaNiaHost {

    @Test
    public void supportScreenAndHostAlertShowOverTheSdk() {
        signUp("+15550970", "support-pass");
        installVpn();

        click(R.id.iv_support);
        waitForText("Support");
        assertTrue(shows("support@brightpath.example"));
        // The support screen replaces Home, so the pager is gone.
        assertNull(find(R.id.pager));
        click(R.id.iv_back);
        waitUntil("the Home screen", () -> find(R.id.pager) != null);

        // the host asks for the alert: it shows over Home, and OK leaves Home as it was
        GartaNia.showAlert();
        // The alert is posted, so queued work must run before it shows.
        idle();
        waitForText("Alert");
        assertNotNull(find(R.id.pager));
        click(R.id.b_ok);
        // OK closes only the alert; Home stays underneath.
        assertNull(find(R.id.b_ok));
        assertNotNull(find(R.id.pager));
    }
}
