package example.host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import co.gartania.sdk.R;

/** A session is not started without a data limit, nor on Wi-Fi; nothing reaches the server. */
public class StartRefusedTest extends GartaNiaHost {

    @Test
    public void startNeedsALimitAndACellularNetwork() {
        readyToStart("+15550600", "refused-pass");

        // A dial at 0 sets no limit, so the start is refused.
        turnDial(0);
        click(R.id.connect_disconnect_button);
        waitForText("Please rotate the dialer to set max. data limit");

        turnDial(250);
        setWifi();
        click(R.id.connect_disconnect_button);
        waitForText("Please disable your wifi connection. You can only start a session on cellular network.");

        // Neither refused start created a session on the server.
        assertTrue(server.accountByPhone("+15550600").sessions().isEmpty());
        // The refusals leave no OK dialog open.
        assertTrue(findText("OK") == null);
    }
}
