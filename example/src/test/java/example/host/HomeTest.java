package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import co.gartania.sdk.R;

/** Home: the status with its offers and price per MB, a card added, a data limit on the dial, at most the plan's. */
public class HomeTest extends GartaNiaHost {

    @Test
    public void homeShowsTheStatusAndTheDialSetsTheLimit() {
        signUp("+15550300", "home-pass");
        // The price per MB, later used for the cost: 250 MB × $0.02 = $5.0.
        server.setDefaultRate("+15550300", 0.02);
        // A 300 MB plan over 7 days caps the limit the dial may set.
        server.giveDataPlan("+15550300", "Weekly 300 MB", 300, 7);
        installVpn();

        // no card yet: the start is locked and the status says why
        waitForText("No payment method. Add a card to start a session.");
        assertEquals("$ 0.02", text(R.id.cost_per_mb_value));
        // four offers, all cheaper than 0.02, so each is also recommended
        assertEquals("8", text(R.id.offers_count));
        // Start stays locked until a card is added.
        assertFalse(find(R.id.connect_disconnect_button).isEnabled());

        addCard();
        assertNotNull(server.accountByPhone("+15550300").defaultCardOrNull());
        turnDial(250);
        assertEquals("250", text(R.id.textview_max_data_limit));
        assertEquals("$5.0", text(R.id.textview_cost));
        // above the 300 MB left of the plan, Start offers the plan's size as the limit
        turnDial(400);
        click(R.id.connect_disconnect_button);
        // Accepting takes the plan's 300 MB as the limit in place of 400.
        clickText("OK");
        assertEquals("300", text(R.id.textview_max_data_limit));

        // the offers chip opens the offers of the status
        click(R.id.offer_view);
        waitForText("Anytime Plus");
        assertTrue(shows("$0.012"));
    }

    private String text(int id) {
        TextView v = find(id);
        assertNotNull(v);
        return v.getText().toString();
    }
}
