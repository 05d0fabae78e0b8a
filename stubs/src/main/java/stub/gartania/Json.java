// Part of the stand-in for the mobile-data SDK's API server (001_sdk): the JSON and time formats of
// its replies (gson, nulls written out, times as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC).
package stub.gartania;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

final class Json {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private Json() {
    }

    static String time(Instant t) {
        return t == null ? null : TIME.format(t);
    }

    static JsonElement timeOrNull(Instant t) {
        return t == null ? JsonNull.INSTANCE : new JsonPrimitive(time(t));
    }

    /** A byte count: whole numbers without a fraction. */
    static JsonPrimitive bytes(double b) {
        return b == Math.rint(b) && Math.abs(b) < 1e15 ? new JsonPrimitive((long) b) : new JsonPrimitive(b);
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
