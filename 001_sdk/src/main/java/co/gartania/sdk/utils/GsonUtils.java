package co.gartania.sdk.utils;

import com.google.gson.Gson;

/**
 * The one Gson instance the SDK parses its JSON with.
 */
public class GsonUtils {

    private static Gson gson;

    private GsonUtils() {
    }

    public static synchronized Gson getInstance() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
