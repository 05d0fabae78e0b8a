// Stand-in for a price offer of the mobile-data SDK's API server (001_sdk, the "offers" and
// "recommendation" lists of me/status): a named price per MB that a session can be started with.
package stub.gartania;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public final class Offer {

    final String id;
    final String eventName;
    final double unitPrice;
    /** How many sessions were started with this offer; the popular list is ordered by it. */
    int uses;

    Offer(String id, String eventName, double unitPrice) {
        this.id = id;
        this.eventName = eventName;
        this.unitPrice = unitPrice;
    }

    /** The offer as Offer/Recommendation JSON; the app reads the price as a string. */
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("eventName", eventName);
        o.addProperty("unitPrice", BigDecimal.valueOf(unitPrice).stripTrailingZeros().toPlainString());
        return o;
    }
}
