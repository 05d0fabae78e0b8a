// Stand-in for a card charge made by the mobile-data SDK's API server (001_sdk, the "_charges" of a
// session): the bill of one session taken from a card on file. No payment provider is called.
package stub.gartania;

import com.google.gson.JsonObject;

import java.time.Instant;

public final class Charge {

    final String id;
    final double amount;
    final double serviceCharge;
    final double total;
    final Card card;
    final String customerId;
    final String sessionId;
    final Instant at;

    Charge(String id, double amount, double serviceCharge, Card card, String customerId, String sessionId,
           Instant at) {
        this.id = id;
        this.amount = amount;
        this.serviceCharge = serviceCharge;
        this.total = DataSession.round2(amount + serviceCharge);
        this.card = card;
        this.customerId = customerId;
        this.sessionId = sessionId;
        this.at = at;
    }

    /** The charge as Charge JSON. */
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("object", "charge");
        o.addProperty("amount", amount);
        o.addProperty("serviceCharge", serviceCharge);
        o.addProperty("total_amount", total);
        o.addProperty("currency", "usd");
        o.addProperty("status", "succeeded");
        o.addProperty("isPaid", "true");
        o.addProperty("captured", true);
        o.addProperty("refunded", false);
        o.addProperty("description", "Data session " + sessionId);
        o.addProperty("customerID", customerId);
        o.addProperty("sourceID", card.id);
        o.add("cardDetail", card.cardDetail());
        o.addProperty("chargeAt", Json.time(at));
        o.addProperty("updatedAt", Json.time(at));
        o.addProperty("transactionTypeID", "session");
        o.addProperty("__v", 0);
        return o;
    }

    public double total() { return total; }
}
