// Stand-in for a user account of the mobile-data SDK's API server (001_sdk): phone number and
// password (also the VPN password), referral code, default price per MB, cards, settings, data plan
// and sessions.
package stub.gartania;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Account {

    final String id;
    final String phone;
    String password;
    final String referralCode;
    final Instant joinedAt;
    double defaultRate;
    final List<Card> cards = new ArrayList<>();
    final List<DataSession> sessions = new ArrayList<>();
    JsonObject settings = defaultSettings();
    DataPlan plan;

    Account(String id, String phone, String password, String referralCode, Instant joinedAt, double defaultRate) {
        this.id = id;
        this.phone = phone;
        this.password = password;
        this.referralCode = referralCode;
        this.joinedAt = joinedAt;
        this.defaultRate = defaultRate;
    }

    /** The settings of a new account (SettingsResponseObject). */
    static JsonObject defaultSettings() {
        JsonObject gartaNia = new JsonObject();
        gartaNia.addProperty("lotsOfDataLeft", true);
        gartaNia.addProperty("plan90Reached", true);
        gartaNia.addProperty("planLimitReached", true);
        gartaNia.addProperty("anyKindOfActivity", false);
        JsonObject carrier = new JsonParser().parse(gartaNia.toString()).getAsJsonObject();
        JsonObject notification = new JsonObject();
        notification.addProperty("sound", true);
        notification.addProperty("whenCardCharged", true);
        notification.addProperty("whenSessionEnds", true);
        notification.addProperty("whenRefrralJoins", true);
        notification.addProperty("forNewOffers", true);
        notification.add("gartaNia", gartaNia);
        notification.add("carrier", carrier);
        JsonObject preferences = new JsonObject();
        preferences.addProperty("data_limit", 0);
        preferences.addProperty("time_limit", 1);
        JsonObject s = new JsonObject();
        s.add("notification", notification);
        s.addProperty("carrier", "");
        s.addProperty("billing_cycle_day", 1);
        s.addProperty("stop_data", false);
        s.addProperty("data_limit", 0);
        s.add("preferences", preferences);
        return s;
    }

    /**
     * Copies into target every value of the incoming settings whose name the target knows and whose
     * kind (object, boolean, number, text) matches; other names are left out.
     *
     * @throws IllegalArgumentException when a known name has a value of another kind
     */
    static void mergeSettings(JsonObject target, JsonObject incoming) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : target.entrySet()) {
            names.add(e.getKey());
        }
        for (String name : names) {
            JsonElement cur = target.get(name);
            JsonElement in = incoming.get(name);
            if (in == null || in.isJsonNull()) {
                continue;
            }
            if (cur.isJsonObject() && in.isJsonObject()) {
                mergeSettings(cur.getAsJsonObject(), in.getAsJsonObject());
            } else if (cur.isJsonPrimitive() && in.isJsonPrimitive()
                    && kind(cur.getAsJsonPrimitive()) == kind(in.getAsJsonPrimitive())) {
                target.add(name, in);
            } else {
                throw new IllegalArgumentException("Invalid value for " + name);
            }
        }
    }

    private static int kind(com.google.gson.JsonPrimitive p) {
        return p.isBoolean() ? 0 : p.isNumber() ? 1 : 2;
    }

    Card defaultCard() {
        for (Card c : cards) {
            if (c.isDefault) {
                return c;
            }
        }
        return null;
    }

    boolean pendingCharges() {
        for (DataSession s : sessions) {
            if (s.chargePending) {
                return true;
            }
        }
        return false;
    }

    /** The plan while it is valid, else null. */
    DataPlan validPlan(Instant now) {
        return plan != null && plan.valid(now) ? plan : null;
    }

    DataSession session(String sessionId) {
        for (DataSession s : sessions) {
            if (s.id.equals(sessionId)) {
                return s;
            }
        }
        return null;
    }

    public String password() { return password; }
    public String referralCode() { return referralCode; }
    public List<Card> cards() { return Collections.unmodifiableList(new ArrayList<>(cards)); }
    /** The default card, or null when the account has none. */
    public Card defaultCardOrNull() { return defaultCard(); }
    public List<DataSession> sessions() { return Collections.unmodifiableList(new ArrayList<>(sessions)); }
    /** The settings as JSON text (SettingsResponseObject). */
    public String settingsJson() { return settings.toString(); }
}
