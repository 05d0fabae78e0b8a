// Stand-in for a metered data session of the mobile-data SDK's API server (001_sdk, data/session):
// the limit, the bytes used so far, the price per MB, and the bill made when it stops (data cost at
// the price, a $0.99 minimum fee for 1 MB or less, $0.49 service charge per billed session), with
// the user's rating.
package stub.gartania;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

public final class DataSession {

    static final double MB = 1048576.0;
    static final double SERVICE_CHARGE = 0.49;
    static final double MINIMUM_FEE = 0.99;

    final String id;
    final Account account;
    final String deviceId;
    final double dataLimitBytes;
    final double unitPrice;
    final Offer offer;
    /** The account's plan when the session started with plan data left, else null. */
    final DataPlan plan;
    final Instant startedAt;
    double consumedBytes;
    boolean stopped;
    Instant stoppedAt;
    /** Bytes the plan paid for, fixed when the session stops. */
    double coveredBytes;
    boolean chargePending;
    Charge charge;
    Integer rating;
    String comment;
    Boolean ratingActual;
    int version;

    DataSession(String id, Account account, String deviceId, double dataLimitBytes, double unitPrice, Offer offer,
                DataPlan plan, Instant startedAt) {
        this.id = id;
        this.account = account;
        this.deviceId = deviceId;
        this.dataLimitBytes = dataLimitBytes;
        this.unitPrice = unitPrice;
        this.offer = offer;
        this.plan = plan;
        this.startedAt = startedAt;
    }

    static double round2(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Bytes the plan pays for: fixed once stopped, else what the plan has left. */
    double coveredBytes() {
        if (stopped || plan == null) {
            return coveredBytes;
        }
        return Math.min(consumedBytes, plan.remainingBytes());
    }

    /** The data cost: the minimum fee at 1 MB or less, else the MB not paid by a plan at the price. */
    public double amount() {
        if (consumedBytes / MB <= 1) {
            return MINIMUM_FEE;
        }
        return round2(Math.max(0, consumedBytes - coveredBytes()) / MB * unitPrice);
    }

    /** The service charge, taken once for every session that costs anything. */
    public double serviceCharge() {
        return amount() > 0 ? SERVICE_CHARGE : 0;
    }

    public double total() {
        return round2(amount() + serviceCharge());
    }

    /** True once stopped, or once the bytes used reach the limit (the app then stops the VPN). */
    boolean isStop() {
        return stopped || consumedBytes >= dataLimitBytes;
    }

    void update(double consumed) {
        consumedBytes = consumed;
        version++;
    }

    /** Ends the session: the plan pays what it can, then the rest is billed to the default card. */
    void stop(double consumed, Instant now, String chargeId) {
        consumedBytes = consumed;
        coveredBytes = coveredBytes();
        if (plan != null) {
            plan.consumedBytes += coveredBytes;
        }
        stopped = true;
        stoppedAt = now;
        version++;
        if (total() > 0) {
            chargePending = true;
            settle(chargeId, now);
        }
    }

    /** Takes a pending bill from the account's default card, if it has one. */
    void settle(String chargeId, Instant now) {
        Card card = account.defaultCard();
        if (chargePending && card != null) {
            charge = new Charge(chargeId, amount(), serviceCharge(), card, account.id, id, now);
            chargePending = false;
            version++;
        }
    }

    /**
     * The session as JSON: one shape for StartSession, UpdateSession, StopResponse and
     * HistoryResponse (each reads the fields it names). totalSessionCost is the data cost without
     * the service charge, which stands beside it, as the app adds the two.
     */
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("unitPrice", unitPrice);
        o.addProperty("activeOffer", offer != null);
        o.add("_priceEvent", offer != null ? new JsonPrimitive(offer.id) : JsonNull.INSTANCE);
        o.addProperty("activeDataPlan", plan != null);
        if (plan != null) {
            o.addProperty("_dataPlan", plan.id);
            o.add("dataPlanLimit", Json.bytes(plan.limitBytes));
        } else {
            o.add("_dataPlan", JsonNull.INSTANCE);
        }
        o.addProperty("isStop", isStop());
        o.addProperty("_device", deviceId);
        o.addProperty("chargePending", chargePending);
        o.addProperty("totalSessionCost", amount());
        o.addProperty("serviceCharge", serviceCharge());
        o.add("totalDataConsumed", Json.bytes(consumedBytes));
        o.add("dataLimit", Json.bytes(dataLimitBytes));
        o.addProperty("startedAt", Json.time(startedAt));
        o.add("stoppedAt", Json.timeOrNull(stoppedAt));
        o.addProperty("__v", version);
        JsonArray charges = new JsonArray();
        if (charge != null) {
            charges.add(charge.toJson());
            o.addProperty("chargeDateTime", Json.time(charge.at));
            o.addProperty("chargedFor", charge.total);
            o.add("cardDetail", charge.card.cardDetail());
        } else {
            o.add("chargeDateTime", JsonNull.INSTANCE);
            o.addProperty("chargedFor", 0.0);
            o.add("cardDetail", JsonNull.INSTANCE);
        }
        o.add("_charges", charges);
        o.add("rating", rating == null ? JsonNull.INSTANCE : ratingJson());
        return o;
    }

    /** The rating as RatingObject JSON. */
    JsonObject ratingJson() {
        JsonObject o = new JsonObject();
        o.addProperty("rating", rating);
        o.addProperty("comment", comment);
        o.addProperty("actual", ratingActual);
        return o;
    }

    public double dataLimitBytes() { return dataLimitBytes; }
    public double consumedBytes() { return consumedBytes; }
    public double unitPrice() { return unitPrice; }
    /** The offer's id, or null when the session runs at the account's default rate. */
    public String offerId() { return offer == null ? null : offer.id; }
    public boolean stopped() { return stopped; }
    /** The charge taken for the bill, or null (not stopped, nothing to pay, or no card yet). */
    public Charge charge() { return charge; }
    public Integer rating() { return rating; }
    public String comment() { return comment; }
}
