// Stand-in for a prepaid data plan held by the mobile-data SDK's API server (001_sdk, the "dataPlan"
// of me/status and the "plan" of me/profile): a number of MB bought for some days, which sessions use
// up before anything is billed.
package stub.gartania;

import com.google.gson.JsonObject;

import java.time.Instant;

public final class DataPlan {

    final String id;
    final String name;
    final long limitBytes;
    double consumedBytes;
    final Instant boughtOn;
    final Instant expires;

    DataPlan(String id, String name, long limitBytes, Instant boughtOn, Instant expires) {
        this.id = id;
        this.name = name;
        this.limitBytes = limitBytes;
        this.boughtOn = boughtOn;
        this.expires = expires;
    }

    boolean valid(Instant now) {
        return now.isBefore(expires);
    }

    boolean exhausted() {
        return consumedBytes >= limitBytes;
    }

    double remainingBytes() {
        return Math.max(0, limitBytes - consumedBytes);
    }

    /** The plan as DataPlanMe JSON (me/status): limit and consumed in MB, as the dial counts. */
    JsonObject toStatusJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("limit", (long) (limitBytes / DataSession.MB));
        o.addProperty("consumed", (long) (consumedBytes / DataSession.MB));
        o.addProperty("expires", Json.time(expires));
        o.addProperty("boughtOn", Json.time(boughtOn));
        o.addProperty("planName", name);
        return o;
    }

    /** The plan as SummaryPlanObject JSON (me/profile): limit and consumed in bytes. */
    JsonObject toProfileJson() {
        JsonObject o = new JsonObject();
        o.addProperty("limit", limitBytes);
        o.addProperty("consumed", (long) consumedBytes);
        o.addProperty("expires", Json.time(expires));
        o.addProperty("boughtOn", Json.time(boughtOn));
        o.addProperty("planName", name);
        return o;
    }
}
