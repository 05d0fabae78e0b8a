// Stand-in for the REST API of the mobile-data SDK's server (001_sdk, NetworkTask): every call under
// /api/ carries "X-GartaNia-Authorization: GartaNia device_id=.. app_id=.. app_secret=.. token=..";
// unknown app credentials, or an unknown token where an account is needed, get 401 {"message"}.
// Replies are worked out from the state that ApiServer holds. Also serves GET /download/android and
// the Parse client's save of a new installation, POST /parse/classes/_Installation.
package stub.gartania;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RestApi implements HttpHandler {

    private static final String AUTH_HEADER = "X-GartaNia-Authorization";

    private final ApiServer server;

    RestApi(ApiServer server) {
        this.server = server;
    }

    /** An error reply: the status and {"message":...}. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One API call: its method, path segments, body, device and account. */
    private static final class Call {
        String method;
        String[] path;
        byte[] body;
        String contentType;
        Device device;
        Account account;
        Instant now;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/download/android")) {
                if (!ex.getRequestMethod().equals("GET")) {
                    throw new Failure(405, "Method not allowed");
                }
                send(ex, 200, "application/x-x509-ca-cert", server.certificate());
            } else if (path.startsWith("/api/")) {
                Call call = new Call();
                call.method = ex.getRequestMethod();
                call.path = path.substring(5).split("/");
                call.body = body;
                call.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                call.now = Instant.now();
                JsonElement reply;
                synchronized (server) {
                    authorize(call, ex.getRequestHeaders().getFirst(AUTH_HEADER));
                    reply = route(call);
                }
                sendJson(ex, 200, reply);
            } else if (path.equals("/parse/classes/_Installation") && ex.getRequestMethod().equals("POST")) {
                Call call = new Call();
                call.body = body;
                call.contentType = "application/json";
                sendJson(ex, 201, saveInstallation(json(call)));
            } else {
                throw new Failure(404, "Not found");
            }
        } catch (Failure f) {
            sendJson(ex, f.status, Json.message(f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Json.message("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    /**
     * The Parse client's save of a new installation (JSON fields, among them installationId and
     * the device id as "UUID"): kept by its installationId; answers its objectId and createdAt.
     */
    private JsonObject saveInstallation(JsonObject fields) {
        if (!fields.has("installationId")) {
            throw new Failure(400, "installationId is required");
        }
        JsonObject reply = new JsonObject();
        synchronized (server) {
            reply.addProperty("objectId", server.newId());
            reply.addProperty("createdAt", Json.time(Instant.now()));
            server.installations.put(fields.get("installationId").getAsString(), fields);
        }
        return reply;
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- authorization ----

    /** Reads "GartaNia device_id=.. app_id=.. app_secret=.. token=.." into its named parts. */
    static Map<String, String> parseAuthorization(String header) {
        Map<String, String> parts = new HashMap<>();
        if (header == null || !header.trim().startsWith("GartaNia ")) {
            return parts;
        }
        for (String item : header.trim().substring("GartaNia ".length()).trim().split("\\s+")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                parts.put(item.substring(0, eq), item.substring(eq + 1));
            }
        }
        return parts;
    }

    private void authorize(Call call, String header) {
        Map<String, String> auth = parseAuthorization(header);
        String appId = auth.get("app_id");
        String deviceId = auth.get("device_id");
        if (appId == null || !String.valueOf(auth.get("app_secret")).equals(server.apps.get(appId))) {
            throw new Failure(401, "Unknown app credentials");
        }
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals("null")) {
            throw new Failure(401, "No device id");
        }
        call.device = server.devices.computeIfAbsent(deviceId, id -> new Device(id, call.now));
        String token = auth.get("token");
        String phone = token == null ? null : server.tokens.get(token);
        call.account = phone == null ? null : server.accounts.get(phone);
        if (call.account == null && !call.path[0].equals("device")) {
            throw new Failure(401, "Your session has expired. Please sign in again.");
        }
    }

    // ---- routing ----

    private JsonElement route(Call c) {
        String[] p = c.path;
        String m = c.method;
        String route = String.join("/", p);
        if (p.length == 1 && p[0].equals("device")) {
            return on(m, "GET") ? getDevice(c) : null;
        }
        switch (route) {
            case "device/register":
                return on(m, "POST") ? register(c) : null;
            case "device/login":
                return on(m, "POST") ? login(c) : null;
            case "me/status":
                return on(m, "POST") ? status(c) : null;
            case "me/history":
                return on(m, "GET") ? history(c) : null;
            case "me/profile":
                return on(m, "GET") ? profile(c) : null;
            case "me/settings":
                return m.equals("GET") ? c.account.settings : on(m, "PUT") ? putSettings(c) : null;
            case "me/change-password":
                return on(m, "PUT") ? changePassword(c) : null;
            case "me/cards":
                return m.equals("GET") ? cards(c) : on(m, "POST") ? addCard(c) : null;
            case "data/session":
                return on(m, "POST") ? startSession(c) : null;
            default:
                break;
        }
        if (p.length == 3 && p[0].equals("me") && p[1].equals("cards")) {
            return on(m, "POST") ? setDefaultCard(c, p[2]) : null;
        }
        if (p.length == 3 && p[0].equals("data") && p[1].equals("session")) {
            DataSession s = session(c, p[2]);
            return m.equals("GET") ? s.toJson() : on(m, "PUT") ? putSession(c, s) : null;
        }
        if (p.length == 3 && p[0].equals("data") && p[2].equals("rating")) {
            return on(m, "POST") ? rate(c, session(c, p[1])) : null;
        }
        throw new Failure(404, "Not found");
    }

    private static boolean on(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new Failure(405, "Method not allowed");
        }
        return true;
    }

    // ---- request bodies ----

    /** The form fields of an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(Call c) {
        Map<String, String> fields = new HashMap<>();
        String text = new String(c.body, StandardCharsets.UTF_8);
        if (text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * The JSON object of the body: a JSON body, or a form whose one field with an empty name holds
     * the JSON (as the Offers screen sends me/status). An empty body gives an empty object.
     */
    private static JsonObject json(Call c) {
        String text = new String(c.body, StandardCharsets.UTF_8).trim();
        if (!c.contentType.contains("json") && !text.startsWith("{")) {
            text = form(c).getOrDefault("", "").trim();
        }
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = new JsonParser().parse(text);
            if (!e.isJsonObject()) {
                throw new Failure(400, "Expected a JSON object");
            }
            return e.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new Failure(400, "Malformed JSON");
        }
    }

    private static String required(Map<String, String> form, String name) {
        String v = form.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Failure(400, "Missing " + name);
        }
        return v.trim();
    }

    private static double number(Map<String, String> form, String name) {
        try {
            double v = Double.parseDouble(required(form, name));
            if (Double.isNaN(v) || Double.isInfinite(v) || v < 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (NumberFormatException e) {
            throw new Failure(400, "Invalid " + name);
        }
    }

    // ---- device ----

    /** DeviceResponse JSON for a device and the account its token belongs to (or null). */
    private JsonObject deviceResponse(Device d, Account a, String message, Instant now) {
        JsonObject o = new JsonObject();
        boolean linked = a != null;
        o.addProperty("deviceStatus", linked ? statusCode(a, now) : 0);
        o.addProperty("isRegistered", linked);
        o.addProperty("isLinked", linked);
        o.addProperty("isChargeable", linked && a.defaultCard() != null);
        o.addProperty("isPayable", linked && a.defaultCard() != null && !a.pendingCharges());
        o.addProperty("message", message);
        if (linked) {
            JsonObject s = new JsonObject();
            for (String name : new String[]{"data_limit", "carrier", "billing_cycle_day", "stop_data"}) {
                s.add(name, a.settings.get(name));
            }
            o.add("settings", s);
        } else {
            o.add("settings", JsonNull.INSTANCE);
        }
        o.add("token", linked ? new JsonPrimitive(d.token) : JsonNull.INSTANCE);
        o.add("registeredNumber", linked ? new JsonPrimitive(a.phone) : JsonNull.INSTANCE);
        return o;
    }

    private JsonElement getDevice(Call c) {
        String phone = c.device.token == null ? null : server.tokens.get(c.device.token);
        Account a = phone == null ? null : server.accounts.get(phone);
        return deviceResponse(c.device, a, a != null ? "This device is linked to " + a.phone
                : "This device is not registered", c.now);
    }

    private JsonElement register(Call c) {
        Map<String, String> f = form(c);
        String phone = required(f, "phoneNumber");
        String password = required(f, "password");
        if (server.accounts.containsKey(phone)) {
            throw new Failure(409, "This number is already registered");
        }
        Account a = new Account(server.newId(), phone, password, server.newReferralCode(), c.now, server.defaultRate);
        server.accounts.put(phone, a);
        return deviceResponse(c.device, signIn(c.device, a), "Registered", c.now);
    }

    private JsonElement login(Call c) {
        Map<String, String> f = form(c);
        Account a = server.accounts.get(String.valueOf(f.get("phoneNumber")).trim());
        if (a == null || !a.password.equals(f.get("password"))) {
            throw new Failure(403, "Wrong phone number or password");
        }
        return deviceResponse(c.device, signIn(c.device, a), "Signed in", c.now);
    }

    private Account signIn(Device d, Account a) {
        d.token = server.newToken();
        server.tokens.put(d.token, a.phone);
        return a;
    }

    // ---- status and offers ----

    /** 52 without a card, 53 with bills not paid, 55 when the data plan is used up, else 50. */
    private static int statusCode(Account a, Instant now) {
        if (a.defaultCard() == null) {
            return 52;
        }
        if (a.pendingCharges()) {
            return 53;
        }
        DataPlan plan = a.validPlan(now);
        if (plan != null && plan.exhausted()) {
            return 55;
        }
        return 50;
    }

    private static String statusMessage(int code) {
        switch (code) {
            case 52:
                return "No payment method. Add a card to start a session.";
            case 53:
                return "You have charges pending for previous sessions.";
            case 55:
                return "Your data plan has exceeded.";
            default:
                return "OK";
        }
    }

    private JsonElement status(Call c) {
        json(c); // the carrier and location are read but not kept
        Account a = c.account;
        int code = statusCode(a, c.now);
        DataPlan plan = a.validPlan(c.now);
        JsonObject data = new JsonObject();
        data.addProperty("paymentMethod", a.defaultCard() != null);
        data.addProperty("pendingCharge", a.pendingCharges());
        data.add("dataPlan", plan == null ? JsonNull.INSTANCE : plan.toStatusJson());
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", statusMessage(code));
        status.add("data", data);
        JsonObject o = new JsonObject();
        o.addProperty("defaultRate", a.defaultRate);
        o.add("offers", offers(a));
        o.add("status", status);
        return o;
    }

    /**
     * Offers JSON: "offers" is every offer, the most used first; "recommendation" the offers cheaper
     * than the account's default rate, the cheapest first.
     */
    private JsonObject offers(Account a) {
        List<Offer> popular = new ArrayList<>(server.offers);
        popular.sort(Comparator.comparingInt((Offer o) -> -o.uses).thenComparingDouble(o -> o.unitPrice));
        List<Offer> cheaper = new ArrayList<>();
        for (Offer o : server.offers) {
            if (o.unitPrice < a.defaultRate) {
                cheaper.add(o);
            }
        }
        cheaper.sort(Comparator.comparingDouble(o -> o.unitPrice));
        JsonArray offers = new JsonArray();
        popular.forEach(o -> offers.add(o.toJson()));
        JsonArray recommendation = new JsonArray();
        cheaper.forEach(o -> recommendation.add(o.toJson()));
        JsonObject o = new JsonObject();
        o.add("offers", offers);
        o.add("recommendation", recommendation);
        return o;
    }

    // ---- sessions ----

    private DataSession session(Call c, String id) {
        DataSession s = c.account.session(id);
        if (s == null) {
            throw new Failure(404, "No such session");
        }
        return s;
    }

    private JsonElement startSession(Call c) {
        Map<String, String> f = form(c);
        double limit = number(f, "dataLimit");
        if (limit <= 0) {
            throw new Failure(400, "Invalid dataLimit");
        }
        String offerId = f.get("offerID");
        Offer offer = null;
        if (offerId != null && !offerId.trim().isEmpty()) {
            for (Offer o : server.offers) {
                if (o.id.equals(offerId.trim())) {
                    offer = o;
                }
            }
            if (offer == null) {
                throw new Failure(404, "No such offer");
            }
            offer.uses++;
        }
        Account a = c.account;
        DataPlan plan = a.validPlan(c.now);
        if (plan != null && plan.exhausted()) {
            plan = null;
        }
        DataSession s = new DataSession(server.newId(), a, c.device.id, limit,
                offer != null ? offer.unitPrice : a.defaultRate, offer, plan, c.now);
        a.sessions.add(s);
        return s.toJson();
    }

    /** Usage so far (dataConsumed, bytes); with isStop=true the session ends and is billed. */
    private JsonElement putSession(Call c, DataSession s) {
        if (s.stopped) {
            return s.toJson();
        }
        Map<String, String> f = form(c);
        double consumed = number(f, "dataConsumed");
        if (Boolean.parseBoolean(f.get("isStop"))) {
            s.stop(consumed, c.now, server.newId());
        } else {
            s.update(consumed);
        }
        return s.toJson();
    }

    private JsonElement history(Call c) {
        List<DataSession> done = new ArrayList<>();
        for (DataSession s : c.account.sessions) {
            if (s.stopped) {
                done.add(s);
            }
        }
        done.sort(Comparator.comparing((DataSession s) -> s.startedAt).reversed());
        JsonArray list = new JsonArray();
        done.forEach(s -> list.add(s.toJson()));
        return list;
    }

    /**
     * JSON {"rating":"4","comment":"..","actual":true} on a stopped session; the reply is
     * RatingResponseObject {"status":"success","rating":{RatingObject}}.
     */
    private JsonElement rate(Call c, DataSession s) {
        if (!s.stopped) {
            throw new Failure(409, "The session is still running");
        }
        JsonObject in = json(c);
        int rating;
        try {
            rating = (int) Math.round(in.get("rating").getAsDouble());
        } catch (RuntimeException e) {
            throw new Failure(400, "Invalid rating");
        }
        if (rating < 0 || rating > 5) {
            throw new Failure(400, "Invalid rating");
        }
        JsonElement comment = in.get("comment");
        JsonElement actual = in.get("actual");
        s.rating = rating;
        s.comment = comment == null || comment.isJsonNull() ? "" : comment.getAsString();
        s.ratingActual = actual == null || actual.isJsonNull() || actual.getAsBoolean();
        s.version++;
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.add("rating", s.ratingJson());
        return o;
    }

    // ---- account ----

    private JsonElement profile(Call c) {
        Account a = c.account;
        long count = 0;
        double consumed = 0;
        double spent = 0;
        double atDefaultRate = 0;
        double dataCost = 0;
        LocalDate today = LocalDate.ofInstant(c.now, ZoneOffset.UTC);
        int day = a.settings.get("billing_cycle_day").getAsInt();
        LocalDate cycleStart = cycleStart(today, day);
        LocalDate cycleEnd = cycleStart(cycleStart.plusMonths(1), day);
        double inCycle = 0;
        for (DataSession s : a.sessions) {
            if (!s.stopped) {
                continue;
            }
            count++;
            consumed += s.consumedBytes;
            if (s.charge != null) {
                spent += s.charge.total;
            }
            double billedMb = Math.max(0, s.consumedBytes - s.coveredBytes) / DataSession.MB;
            atDefaultRate += billedMb * a.defaultRate;
            dataCost += billedMb * s.unitPrice;
            if (!LocalDate.ofInstant(s.startedAt, ZoneOffset.UTC).isBefore(cycleStart)) {
                inCycle += s.consumedBytes;
            }
        }
        JsonObject referral = new JsonObject();
        referral.addProperty("code", a.referralCode);
        JsonObject gartaNia = new JsonObject();
        gartaNia.addProperty("_id", a.id);
        gartaNia.addProperty("count", count);
        gartaNia.add("consumed", Json.bytes(Math.floor(consumed)));
        JsonObject carrier = new JsonObject();
        carrier.addProperty("consumed", inCycle);
        carrier.addProperty("limit", a.settings.get("data_limit").getAsDouble());
        carrier.addProperty("cycleDate", Json.time(cycleStart.atStartOfDay().toInstant(ZoneOffset.UTC)));
        carrier.addProperty("expires", Json.time(cycleEnd.atStartOfDay().toInstant(ZoneOffset.UTC)));
        JsonObject profit = new JsonObject();
        profit.add("consumed", Json.bytes(Math.floor(consumed)));
        profit.addProperty("spent", DataSession.round2(spent));
        // the saving against the default rate, in percent
        profit.add("profit", atDefaultRate > 0
                ? new JsonPrimitive(DataSession.round2((atDefaultRate - dataCost) / atDefaultRate * 100))
                : JsonNull.INSTANCE);
        DataPlan plan = a.validPlan(c.now);
        JsonObject o = new JsonObject();
        o.addProperty("phoneNumber", a.phone);
        o.add("referral", referral);
        o.add("plan", plan == null ? JsonNull.INSTANCE : plan.toProfileJson());
        o.add("gartaNia", gartaNia);
        o.add("carrier", carrier);
        o.add("profit", profit);
        o.addProperty("doj", Json.time(a.joinedAt));
        return o;
    }

    /** The start of the billing cycle holding today, for a cycle day (cut to the month's length). */
    private static LocalDate cycleStart(LocalDate today, int day) {
        LocalDate start = YearMonth.from(today).atDay(Math.min(day, YearMonth.from(today).lengthOfMonth()));
        if (start.isAfter(today)) {
            YearMonth prev = YearMonth.from(today).minusMonths(1);
            start = prev.atDay(Math.min(day, prev.lengthOfMonth()));
        }
        return start;
    }

    /** JSON {"settings":{...}}: the known names are changed, the rest kept. */
    private JsonElement putSettings(Call c) {
        JsonObject in = json(c);
        JsonElement settings = in.has("settings") ? in.get("settings") : in;
        if (!settings.isJsonObject()) {
            throw new Failure(400, "Expected settings");
        }
        JsonObject copy = new JsonParser().parse(c.account.settings.toString()).getAsJsonObject();
        try {
            Account.mergeSettings(copy, settings.getAsJsonObject());
            int day = copy.get("billing_cycle_day").getAsInt();
            if (day < 1 || day > 31) {
                throw new IllegalArgumentException("Invalid billing_cycle_day");
            }
        } catch (IllegalArgumentException e) {
            throw new Failure(400, e.getMessage());
        }
        c.account.settings = copy;
        return copy;
    }

    /** Form oldPassword, newPassword; {"passwordChanged":bool} (false with a message when refused). */
    private JsonElement changePassword(Call c) {
        Map<String, String> f = form(c);
        String oldPassword = f.get("oldPassword");
        String newPassword = f.get("newPassword");
        JsonObject o = new JsonObject();
        if (!c.account.password.equals(oldPassword)) {
            o.addProperty("passwordChanged", false);
            o.addProperty("message", "The old password is wrong");
        } else if (newPassword == null || newPassword.trim().isEmpty()) {
            o.addProperty("passwordChanged", false);
            o.addProperty("message", "The new password is empty");
        } else {
            c.account.password = newPassword;
            o.addProperty("passwordChanged", true);
        }
        return o;
    }

    // ---- cards ----

    private JsonElement cards(Call c) {
        JsonArray list = new JsonArray();
        c.account.cards.forEach(card -> list.add(card.toJson()));
        return list;
    }

    /** Form cardNumber, expMonth, expYear, cvc; the first card becomes the default. */
    private JsonElement addCard(Call c) {
        Map<String, String> f = form(c);
        String number = required(f, "cardNumber").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}")) {
            throw new Failure(400, "Invalid card number");
        }
        int month;
        int year;
        try {
            month = Integer.parseInt(required(f, "expMonth"));
            year = Integer.parseInt(required(f, "expYear"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Invalid expiry date");
        }
        if (year < 100) {
            year += 2000;
        }
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.from(
                LocalDate.ofInstant(c.now, ZoneOffset.UTC)))) {
            throw new Failure(400, "Invalid expiry date");
        }
        if (!required(f, "cvc").matches("\\d{3,4}")) {
            throw new Failure(400, "Invalid CVC");
        }
        Account a = c.account;
        Card card = new Card("card_" + server.newId(), number, month, year);
        card.isDefault = a.defaultCard() == null;
        a.cards.add(card);
        settlePending(a, c.now);
        return card.toJson();
    }

    private JsonElement setDefaultCard(Call c, String cardId) {
        Card chosen = null;
        for (Card card : c.account.cards) {
            if (card.id.equals(cardId)) {
                chosen = card;
            }
        }
        if (chosen == null) {
            throw new Failure(404, "No such card");
        }
        for (Card card : c.account.cards) {
            card.isDefault = card == chosen;
        }
        settlePending(c.account, c.now);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    /** Bills that waited for a card are taken from the default card. */
    private void settlePending(Account a, Instant now) {
        for (DataSession s : a.sessions) {
            s.settle(server.newId(), now);
        }
    }
}
