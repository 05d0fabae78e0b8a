package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import co.gartania.sdk.R;
import stub.gartania.DataSession;

/** Offers: the trending and popular lists from the server; an offer chosen there prices the next session. */
public class OffersTest extends GartaNiaHost {

    @Test
    public void chosenOfferPricesTheNextSession() {
        // At $0.004 it is below the user's $0.01, so it is listed on both pages.
        String nightOwl = server.addOffer("Night Owl Plus", 0.004);
        readyToStart("+15550940", "offers-pass");
        click(R.id.offer_view);
        waitUntil("the offers", () -> find(R.id.offers_pager) != null);
        // both pages: trending holds the offers below the user's $0.01, popular holds them all
        assertEquals(2, Collections.frequency(texts(), "Night Owl Plus"));
        assertEquals(2, Collections.frequency(texts(), "Happy Hour"));
        // Listed only on the popular page, so it is not cheaper than the user's rate.
        assertEquals(1, Collections.frequency(texts(), "Anytime Plus"));

        swipeOpen("Night Owl Plus");
        click(R.id.tv_use);
        waitForText("$ 0.004");
        turnDial(200);
        // 200 MB × $0.004 = $0.8.
        assertTrue(shows("$0.8"));
        startSession();

        DataSession session = server.accountByPhone("+15550940").sessions().get(0);
        // The session keeps the chosen offer's id and its unit price.
        assertEquals(nightOwl, session.offerId());
        assertEquals(0.004, session.unitPrice(), 0);
        stopSession();
        // The bill shows the offer's price per MB.
        assertTrue(shows("$ 0.004/MB"));
    }
}
