/*
 * Stands in for the support-chat server's HTTP endpoints, at the paths the client's URLs keep
 * when its server setting replaces their scheme and host:
 *   POST /auth/2                 session auth and registration -> {"auth","gateway","defaults"} or {"err"}
 *   POST /pending/2              -> {"count"}
 *   GET  /apps/<app>/status      -> {"operatoravailable"}
 *   POST /search, /lightningdesk/search   help-desk search; with all=true the article cache list
 *   GET  /helpdesk/<app>/<id>/[<file>]    an article page or attachment
 *   POST /crashreport/1          -> {"result":"ok"}
 *   PUT  /files/<id>             upload into a slot handed out on the websocket (raw-socket PUT)
 *   GET  /files/<id>             download of an uploaded or operator-sent file
 * on com.sun.net.httpserver. Plain Java, no Android classes.
 */
package stub.cysato;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ChatHttp {
    private final ChatServer server;
    private final HttpServer http;
    private final ExecutorService pool;

    ChatHttp(ChatServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(ChatServer.HOST, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String[] p = path.split("/");
            if ("POST".equals(method) && "/auth/2".equals(path)) auth(ex);
            else if ("POST".equals(method) && "/pending/2".equals(path)) pending(ex);
            else if ("GET".equals(method) && p.length == 4 && "apps".equals(p[1]) && "status".equals(p[3])) status(ex, p[2]);
            else if ("POST".equals(method) && ("/search".equals(path) || "/lightningdesk/search".equals(path))) search(ex);
            else if ("GET".equals(method) && p.length >= 4 && "helpdesk".equals(p[1])) article(ex, p);
            else if ("POST".equals(method) && "/crashreport/1".equals(path)) crashReport(ex);
            else if ("PUT".equals(method) && p.length == 3 && "files".equals(p[1])) upload(ex, p[2]);
            else if ("GET".equals(method) && p.length == 3 && "files".equals(p[1])) download(ex, p[2]);
            else reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Session auth and registration (the client posts the same form for both): records the user,
     * its data and push token ("<flush>" drops it), and hands out a one-time auth block for init.
     */
    private void auth(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String appId = form.get("appid"), device = form.get("deviceid");
        JsonObject out = new JsonObject();
        synchronized (server) {
            ChatServer.App app = appId == null ? null : server.apps.get(appId);
            if (app == null) {
                out.addProperty("err", "unknownapp");
            } else if (device == null || device.isEmpty()) {
                out.addProperty("err", "nodevice");
            } else if (app.disabled) {
                out.addProperty("err", "disabled");
            } else {
                ChatServer.User u = server.user(appId, device);
                JsonObject data = object(form.get("userdata"));
                for (Map.Entry<String, JsonElement> e : data.entrySet()) u.userdata.add(e.getKey(), e.getValue());
                if (data.has("com.cysato.deviceid")) u.userId = ChatServer.text(data.get("com.cysato.deviceid"));
                if (data.has("com.cysato.token")) {
                    String token = ChatServer.text(data.get("com.cysato.token"));
                    u.token = "<flush>".equals(token) ? null : token;
                }
                if (form.containsKey("group")) u.group = form.get("group");
                String block = server.token();
                server.grants.put(block, new ChatServer.Grant(appId, device, form.get("group")));
                out.addProperty("auth", block);
                out.addProperty("gateway", server.gatewayUrl());
                out.add("defaults", defaults(app));
                server.notifyAll();
            }
        }
        json(ex, out);
    }

    private static JsonObject defaults(ChatServer.App app) {
        JsonObject d = new JsonObject();
        if (app.typeahead) d.addProperty("typeahead", true);
        JsonObject messages = new JsonObject();
        messages.addProperty("greeting", app.greeting);
        messages.addProperty("away", app.away);
        d.add("messages", messages);
        JsonArray settings = new JsonArray();
        settings.add(pair("title", app.title));
        settings.add(pair("title_away", app.titleAway));
        settings.add(pair("placeholder", app.placeholder));
        settings.add(pair("userlabel", app.userlabel));
        settings.add(pair("send_button_label", app.sendLabel));
        // The client reads "settings" with getString and parses that text as an array.
        d.addProperty("settings", settings.toString());
        return d;
    }

    private static JsonArray pair(String k, String v) {
        JsonArray a = new JsonArray();
        a.add(new JsonPrimitive(k));
        a.add(new JsonPrimitive(v));
        return a;
    }

    private void pending(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String appId = form.get("appid"), device = form.get("deviceid");
        JsonObject out = new JsonObject();
        synchronized (server) {
            if (appId == null || !server.apps.containsKey(appId) || device == null) out.addProperty("err", "unknownapp");
            else out.addProperty("count", server.pendingCount(appId, device));
        }
        json(ex, out);
    }

    private void status(HttpExchange ex, String appId) throws IOException {
        JsonObject out = new JsonObject();
        synchronized (server) {
            ChatServer.App app = server.apps.get(appId);
            if (app == null) {
                out.addProperty("err", "unknownapp");
                reply(ex, 404, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.addProperty("operatoravailable", app.operatorOnline && !app.disabled);
        }
        json(ex, out);
    }

    /** A search (query, limit/offset paging) or, with all=true, the list for the offline cache (since). */
    private void search(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        Map<String, String> seen = new LinkedHashMap<>(form);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            if (h.getKey().toLowerCase().startsWith("x-cysato-") && !h.getValue().isEmpty()) seen.put(h.getKey(), h.getValue().get(0));
        synchronized (server) {
            server.searches.add(seen);
            server.notifyAll();
        }
        String app = form.get("app");
        if (app == null || !server.helpDesk.knows(app)) {
            reply(ex, 404, "application/json; charset=utf-8", "{\"err\":\"unknownapp\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String origin = server.origin();
        if ("true".equals(form.get("all"))) {
            json(ex, server.helpDesk.cache(app, form.get("query"), form.get("since"), origin));
        } else {
            int limit = number(form.get("limit"), 20), offset = number(form.get("offset"), 0);
            json(ex, server.helpDesk.search(app, form.get("query"), limit, offset, origin));
        }
    }

    /** /helpdesk/<app>/<id>/ is the article's page, /helpdesk/<app>/<id>/<file> one of its attachments. */
    private void article(HttpExchange ex, String[] p) throws IOException {
        HelpDesk.Article a = server.helpDesk.article(p[2], p[3]);
        if (a == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (p.length == 4 || (p.length == 5 && "index.html".equals(p[4]))) {
            reply(ex, 200, "text/html; charset=utf-8", server.helpDesk.page(a, server.origin()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] b = p.length == 5 ? a.attachments.get(p[4]) : null;
        if (b == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else reply(ex, 200, Media.contentType(b), b);
    }

    private void crashReport(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String appId = form.get("appid");
        JsonObject out = new JsonObject();
        synchronized (server) {
            if (appId == null || !server.apps.containsKey(appId) || form.get("crashdata") == null) {
                out.addProperty("result", "error");
            } else {
                server.crashReports.add(new ChatServer.CrashReport(appId, form.get("deviceid"), form.get("platform"), form.get("version"),
                        form.get("userdata"), form.get("crashdata"), System.currentTimeMillis()));
                out.addProperty("result", "ok");
                server.notifyAll();
            }
        }
        json(ex, out);
    }

    /** The PUT into an upload slot: it must carry the slot's Authorization; the slot is then used up. */
    private void upload(HttpExchange ex, String fileId) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        int code;
        synchronized (server) {
            ChatServer.Slot slot = server.slots.get(fileId);
            if (slot == null) code = 404;
            else if (!slot.auth().equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 403;
            else {
                server.slots.remove(fileId);
                server.files.put(fileId, new ChatServer.StoredFile(body, Media.contentType(body)));
                server.notifyAll();
                code = 200;
            }
        }
        reply(ex, code, null, null);
    }

    private void download(HttpExchange ex, String fileId) throws IOException {
        ChatServer.StoredFile f;
        synchronized (server) {
            f = server.files.get(fileId);
        }
        if (f == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else reply(ex, 200, f.type(), f.bytes());
    }

    // ---- helpers ----

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject object(String text) {
        if (text == null) return new JsonObject();
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) h.set("Content-Type", type);
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
