// Stand-in for a payment card on file with the mobile-data SDK's API server (001_sdk, me/cards): the
// card as the server keeps it. No payment provider is called; only the number's last four digits,
// brand and expiry are kept.
package stub.gartania;

import com.google.gson.JsonObject;

public final class Card {

    final String id;
    final String last4;
    final String brand;
    final String funding;
    final String country;
    final int expMonth;
    final int expYear;
    boolean isDefault;

    Card(String id, String number, int expMonth, int expYear) {
        this.id = id;
        this.last4 = number.substring(number.length() - 4);
        this.brand = brandOf(number);
        this.funding = "credit";
        this.country = "US";
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    /** The brand that the leading digits of a card number name. */
    static String brandOf(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : 0;
        if (number.startsWith("4")) return "Visa";
        if (two >= 51 && two <= 55 || four >= 2221 && four <= 2720) return "MasterCard";
        if (two == 34 || two == 37) return "American Express";
        if (number.startsWith("6011") || number.startsWith("65")) return "Discover";
        return "Unknown";
    }

    /** The card as PaymentMethodResponse JSON. */
    JsonObject toJson() {
        JsonObject o = cardDetail();
        o.addProperty("default", isDefault);
        return o;
    }

    /** The card as it is named inside a charge (cardDetail). */
    JsonObject cardDetail() {
        JsonObject o = new JsonObject();
        o.addProperty("cardStripeID", id);
        o.addProperty("cardLast4", last4);
        o.addProperty("cardBrand", brand);
        o.addProperty("cardFunding", funding);
        o.addProperty("cardCountry", country);
        return o;
    }

    public String last4() { return last4; }
}
