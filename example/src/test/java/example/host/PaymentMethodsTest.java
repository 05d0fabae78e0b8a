/*
 * Opens Settings → Payment Methods for an account with no cards and adds two cards through the
 * add-payment screen. The first card added becomes the default. Tapping the second card's row and
 * confirming makes it the default on screen and on the stub server, and both cards stay on file.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import co.gartania.sdk.R;

/** Settings → Payment methods: the cards on file, adding one, making one the default. */
public class PaymentMethodsTest extends GartaNiaHost {

    @Test
    public void userAddsCardsAndMakesOneTheDefault() {
        signUp("+15550920", "cards-pass");
        installVpn();
        click(R.id.iv_settings);
        clickRow("Payment Methods");
        waitForText("+ Add card");
        assertFalse(shows("Card ending in"));

        addCard("4242424242424242", "12", "2040", "123");
        waitForText("4242");
        addCard("5555555555554444", "11", "2041", "321");
        waitForText("4444");
        // The iv_selected marker is visible only on the default card, which here is the first one
        // added, 4242.
        assertEquals(View.VISIBLE, inRow("4242", R.id.iv_selected).getVisibility());
        assertEquals(View.GONE, inRow("4444", R.id.iv_selected).getVisibility());

        // Tapping a row asks before switching the default. The marker moves only after
        // "Successfully selected", which is why the test waits for it.
        clickRow("4444");
        waitForText("Do you want make this card default for payment?");
        clickText("OK");
        waitForText("Successfully selected");
        waitUntil("the new default marked", () -> inRow("4444", R.id.iv_selected).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, inRow("4242", R.id.iv_selected).getVisibility());
        // The server agrees: the default is now 4444 and no card was removed, so there are still
        // two.
        assertEquals("4444", server.accountByPhone("+15550920").defaultCardOrNull().last4());
        assertEquals(2, server.accountByPhone("+15550920").cards().size());
    }

    /** Taps "+ Add card" and fills Registration's add-payment screen; back on the list when saved. */
    private void addCard(String number, String month, String year, String cvc) {
        // Each call starts on the card list. The wait for b_save marks the add-payment screen, and
        // rl_top_bar confirms that it is shown with its top bar.
        waitForText("+ Add card");
        clickText("+ Add card");
        waitUntil("the add-card screen", () -> find(R.id.b_save) != null);
        assertTrue(find(R.id.rl_top_bar) != null);
        type(R.id.et_card_number, number);
        type(R.id.et_exp_month, month);
        type(R.id.et_exp_year, year);
        type(R.id.et_cvc, cvc);
        click(R.id.b_save);
        // Returns only once lv_payment_methods is back, so the next call can find "+ Add card".
        waitUntil("the card list", () -> find(R.id.lv_payment_methods) != null);
    }
}
