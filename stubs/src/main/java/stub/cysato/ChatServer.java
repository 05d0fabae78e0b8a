/*
 * Stands in for the support-chat server that the com.cysato.android client talks to (its auth,
 * registration, pending-count, operator-status, help-desk, crash-report, upload and download
 * endpoints, and the live websocket gateway), plus the operator's side of it, through which a
 * test or a person plays the operator. It runs on 127.0.0.1 only: HTTP (ChatHttp) on one port,
 * the websocket (ChatGateway) on another. Everything it answers comes from what it was told:
 * the apps it knows, the users that authenticated, the conversations, the files uploaded, the
 * articles it holds. Plain Java 17, no Android classes.
 */
package stub.cysato;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatServer {
    public static final int HTTP_PORT = 8091;
    public static final int WS_PORT = 8092;
    static final String HOST = "127.0.0.1";
    /** How long the waiting look-ups wait at most. */
    static final long WAIT_MS = 10000;
    /** How often every open socket gets a {"type":"ping"}. */
    static final long KEEPALIVE_SECONDS = 30;

    // ---- what the operator side reads ----

    /** A frame the user sent in a conversation: "msg" (text, or an uploaded file's URL) or "queue" (an upload request). */
    public record Received(String type, String as, String body, String to, long time) {
    }

    /** A change to the user's data: category "userdata" (name, e-mail, context, ...) or "sessiondata" (typing). */
    public record Update(String category, String key, String value, long time) {
    }

    /** A push notification the server queued for a device's token: the extras "count" and "message" the push services read. */
    public record Push(String app, String device, String token, String count, String message, long time) {
    }

    /** A crash report as posted: the form fields, userdata and crashdata as JSON text. */
    public record CrashReport(String app, String device, String platform, String version, String userdata, String crashdata, long time) {
    }

    /** A user (one installation of an app) as last authenticated or registered, with its live updates. */
    public record UserInfo(String app, String device, String userId, String token, String group, Map<String, String> userdata,
                           List<Update> updates) {
    }

    /** The state of a conversation. */
    public record SessionInfo(String id, String app, String device, String userId, boolean connected, boolean idle, String peer,
                              boolean shutdown) {
    }

    /** A help-desk article the server holds. */
    public record ArticleInfo(String app, String id, String title, String html, String created, String modified,
                              List<String> attachments) {
    }

    // ---- state ----

    static final class App {
        final String id;
        boolean disabled, operatorOnline;
        String operator = "Operator";
        // The app's settings, sent as the auth reply's "defaults".
        String title = "Support", titleAway = "Support (away)", placeholder = "Type message", userlabel = "Me", sendLabel = "Send";
        String greeting = "An operator is online and will answer you here.";
        String away = "No operator is online right now. Leave a message and you will get a reply.";
        boolean typeahead = true;

        App(String id) {
            this.id = id;
        }
    }

    static final class User {
        final String app, device;
        String userId, token, group;
        final JsonObject userdata = new JsonObject();
        final List<Update> updates = new ArrayList<>();
        /** Frames that could not be handed over because the user was not connected; the pending count. */
        final List<JsonObject> mailbox = new ArrayList<>();

        User(String app, String device) {
            this.app = app;
            this.device = device;
            this.userId = device;
        }

        boolean is(String id) {
            return device.equals(id) || userId.equals(id);
        }

        String name() {
            JsonElement n = userdata.get("com.cysato.name");
            return n != null && n.isJsonPrimitive() ? n.getAsString() : userId;
        }
    }

    static final class Session {
        final String id;
        final User user;
        final Set<WebSocket> conns = new LinkedHashSet<>();
        final List<Received> received = new ArrayList<>();
        String group, operator, peer;
        boolean idle, done, shutdown;

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }

        boolean online() {
            return !conns.isEmpty() && !idle;
        }
    }

    /** What an auth block stands for until an init spends it. */
    record Grant(String app, String device, String group) {
    }

    /** An upload slot handed out for a queue request. */
    record Slot(String fileId, String session, String use, String as, String auth, String date) {
    }

    record StoredFile(byte[] bytes, String type) {
    }

    final Map<String, App> apps = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<WebSocket, Session> connections = new LinkedHashMap<>();
    final Map<String, Grant> grants = new LinkedHashMap<>();
    final Map<String, Slot> slots = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final List<Push> pushes = new ArrayList<>();
    final List<CrashReport> crashReports = new ArrayList<>();
    final List<Map<String, String>> searches = new ArrayList<>();
    final HelpDesk helpDesk = new HelpDesk();
    private final SecureRandom random = new SecureRandom();
    private int sessionCount;

    private ChatHttp http;
    private ChatGateway gateway;
    private ScheduledExecutorService keepAlive;
    private int httpPort, wsPort;

    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    /** Knows "example-app" (with a few help-desk articles) and "disabled-app" (answers as disabled). */
    public ChatServer() {
        apps.put("example-app", new App("example-app"));
        App disabled = new App("disabled-app");
        disabled.disabled = true;
        apps.put("disabled-app", disabled);
        helpDesk.seed("example-app");
    }

    public static void main(String[] args) throws Exception {
        int h = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
        int w = args.length > 1 ? Integer.parseInt(args[1]) : WS_PORT;
        ChatServer server = new ChatServer().start(h, w);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Chat stand-in: " + server.origin() + " and ws://" + HOST + ":" + server.wsPort() + "/live/2");
        Thread.currentThread().join();
    }

    // ---- start and stop ----

    /** Starts HTTP on httpPort and the websocket on wsPort (0 = any free port); returns when both accept connections. */
    public synchronized ChatServer start(int httpPort, int wsPort) throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        if (wsPort != 0) {
            // The websocket library binds on its own thread, so a taken port is found out here.
            try (ServerSocket probe = new ServerSocket()) {
                probe.bind(new InetSocketAddress(HOST, wsPort));
            }
        }
        http = new ChatHttp(this, httpPort);
        this.httpPort = http.port();
        ChatGateway g = new ChatGateway(this, wsPort);
        g.start();
        long until = System.currentTimeMillis() + WAIT_MS;
        boolean probed = false;
        // Ready once a connection went through: one probe, which the gateway accepts and drops.
        while (true) {
            if (g.failure != null) {
                http.stop();
                http = null;
                throw new IOException("websocket gateway failed to start", g.failure);
            }
            int port = g.getPort();
            if (port != 0 && !probed) {
                try (Socket s = new Socket(HOST, port)) {
                    probed = true;
                } catch (IOException notYet) {
                    // not bound yet
                }
            }
            if (probed && g.selector != null) {
                this.wsPort = port;
                break;
            }
            if (System.currentTimeMillis() > until) {
                http.stop();
                http = null;
                g.shutdown();
                throw new IOException("websocket gateway did not start on port " + wsPort);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        gateway = g;
        keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "chat-keepalive");
            t.setDaemon(true);
            return t;
        });
        keepAlive.scheduleAtFixedRate(this::pingAll, KEEPALIVE_SECONDS, KEEPALIVE_SECONDS, TimeUnit.SECONDS);
        return this;
    }

    /** Closes every socket and both ports. What the server learned stays; start() serves it again. */
    public void stop() {
        ChatHttp h;
        ChatGateway g;
        ScheduledExecutorService k;
        synchronized (this) {
            h = http;
            g = gateway;
            k = keepAlive;
            http = null;
            gateway = null;
            keepAlive = null;
        }
        if (k != null) k.shutdownNow();
        if (h != null) h.stop();
        // Not under the lock: closing the sockets calls back into closed(), which takes it.
        if (g != null) g.shutdown();
        synchronized (this) {
            for (Session s : sessions.values()) s.conns.clear();
            connections.clear();
            notifyAll();
        }
    }

    public synchronized int httpPort() {
        return httpPort;
    }

    public synchronized int wsPort() {
        return wsPort;
    }

    /** "http://127.0.0.1:<httpPort>/", the value for the client's server setting (without the slash) and the base of every URL served. */
    public synchronized String origin() {
        return "http://" + HOST + ":" + httpPort + "/";
    }

    synchronized String gatewayUrl() {
        return "ws://" + HOST + ":" + wsPort + "/live/2";
    }

    // ---- the operator side ----

    /** Operators of every app are online. */
    public synchronized void operatorOnline() {
        for (App a : apps.values()) operatorOnline(a.id);
    }

    public synchronized void operatorOnline(String app) {
        App a = app(app);
        a.operatorOnline = true;
        broadcast(a.id, stat("operatoronline"));
    }

    public synchronized void operatorOffline() {
        for (App a : apps.values()) operatorOffline(a.id);
    }

    public synchronized void operatorOffline(String app) {
        App a = app(app);
        a.operatorOnline = false;
        broadcast(a.id, stat("operatoroffline"));
    }

    /** An operator takes the conversation; his name is the app's operator name. */
    public synchronized void accept(String session) {
        Session s = session(session);
        accept(session, apps.get(s.user.app).operator);
    }

    public synchronized void accept(String session, String operatorName) {
        Session s = session(session);
        s.operator = operatorName;
        JsonObject f = stat("accepted");
        f.addProperty("operator", operatorName);
        sendAll(s, f);
    }

    public synchronized void sendText(String session, String text) {
        Session s = session(session);
        JsonObject f = operatorFrame(s, "msg");
        f.addProperty("as", "text");
        f.addProperty("body", text);
        deliver(s, f, text);
    }

    /** Stores the picture and its thumbnail and sends an image message pointing at both. */
    public synchronized String sendImage(String session, byte[] image) {
        Session s = session(session);
        String url = store(image);
        byte[] thumb = Media.thumbnail(image);
        String thumbUrl = thumb == null ? url : store(thumb);
        JsonObject f = operatorFrame(s, "msg");
        f.addProperty("as", "image");
        f.addProperty("body", url);
        f.addProperty("url", url);
        f.addProperty("size", image.length);
        f.addProperty("thumb", thumbUrl);
        f.addProperty("thumbsize", thumb == null ? image.length : thumb.length);
        deliver(s, f, "Picture");
        return url;
    }

    /** Stores the clip and sends an audio message with its type and length. */
    public synchronized String sendAudio(String session, byte[] audio) {
        Session s = session(session);
        String url = store(audio);
        JsonObject f = operatorFrame(s, "msg");
        f.addProperty("as", "audio");
        f.addProperty("body", url);
        f.addProperty("url", url);
        f.addProperty("size", audio.length);
        f.addProperty("format", Media.contentType(audio));
        f.addProperty("duration", Media.duration(Media.seconds(audio)));
        deliver(s, f, "Voice message");
        return url;
    }

    /** "Open this page": a url frame. */
    public synchronized void sendUrl(String session, String url) {
        Session s = session(session);
        JsonObject f = operatorFrame(s, "url");
        f.addProperty("body", url);
        deliver(s, f, url);
    }

    /** The operator ends the conversation ("done"); the device's next init opens a new one. */
    public synchronized void endChat(String session) {
        Session s = session(session);
        s.done = true;
        sendAll(s, stat("done"));
    }

    /** Sends the user away to poll ("idle"); what the operator sends meanwhile waits and counts as pending. */
    public synchronized void idle(String session) {
        Session s = session(session);
        sendAll(s, stat("idle"));
        s.idle = true;
    }

    /** The app is disabled: connected users are told so, and auth answers {"err":"disabled"}. */
    public synchronized void disableApp(String app) {
        App a = app(app);
        a.disabled = true;
        broadcast(a.id, stat("disabled"));
    }

    /** Leaves a text for a device (its id or its user id) that may never have connected; returns the conversation. */
    public synchronized String leaveMessage(String app, String device, String text) {
        App a = app(app);
        User u = findUser(a.id, device);
        if (u == null) u = user(a.id, device);
        Session s = openSession(u);
        sendText(s.id, text);
        return s.id;
    }

    /** Puts an article into the app's help-desk (or replaces the one with that title); returns its id. */
    public String putArticle(String app, String title, String html) {
        return helpDesk.put(app, title, html, null);
    }

    // ---- what the operator side reads ----

    /** What the user sent in this conversation, oldest first. */
    public synchronized List<Received> received(String session) {
        return new ArrayList<>(session(session).received);
    }

    /** Waits (at most 10 s) until the user has sent at least count frames, then returns them all. */
    public synchronized List<Received> received(String session, int count) {
        Session s = session(session);
        waitUntil(() -> s.received.size() >= count);
        return new ArrayList<>(s.received);
    }

    public synchronized List<String> sessions() {
        return new ArrayList<>(sessions.keySet());
    }

    /** Waits (at most 10 s) until the device has a connected conversation; returns it, or null. */
    public synchronized String awaitSession(String device) {
        Session[] found = new Session[1];
        waitUntil(() -> {
            for (Session s : sessions.values()) if (s.user.is(device) && !s.done && !s.conns.isEmpty()) found[0] = s;
            return found[0] != null;
        });
        return found[0] == null ? null : found[0].id;
    }

    public synchronized SessionInfo info(String session) {
        Session s = session(session);
        return new SessionInfo(s.id, s.user.app, s.user.device, s.user.userId, !s.conns.isEmpty(), s.idle, s.peer, s.shutdown);
    }

    /** The latest user of that device id or user id, or null. */
    public synchronized UserInfo user(String device) {
        User found = null;
        for (User u : users.values()) if (u.is(device)) found = u;
        return found == null ? null : snapshot(found);
    }

    /** How many messages wait for the device (what /pending/2 answers). */
    public synchronized int pendingCount(String app, String device) {
        int n = 0;
        for (User u : users.values()) if (u.app.equals(app) && u.is(device)) n += u.mailbox.size();
        return n;
    }

    /** Waits (at most 10 s) until at least count pushes are queued for the device, then returns its pushes. */
    public synchronized List<Push> pendingFor(String device, int count) {
        waitUntil(() -> pushesOf(device).size() >= count);
        return pushesOf(device);
    }

    public synchronized List<CrashReport> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** Every help-desk search and cache request: its form fields and X-Cysato headers. */
    public synchronized List<Map<String, String>> searches() {
        return new ArrayList<>(searches);
    }

    public List<ArticleInfo> articles(String app) {
        List<ArticleInfo> out = new ArrayList<>();
        String origin = origin();
        for (HelpDesk.Article a : helpDesk.list(app))
            out.add(new ArticleInfo(a.app, a.id, a.title, helpDesk.body(a, origin), a.created, a.modified,
                    new ArrayList<>(a.attachments.keySet())));
        return out;
    }

    /** The bytes stored under a URL this server handed out (an upload or a file it sent), or null. */
    public synchronized byte[] download(String url) {
        StoredFile f = files.get(fileId(url));
        return f == null ? null : f.bytes.clone();
    }

    // ---- shared by ChatHttp and ChatGateway (callers hold the lock) ----

    App app(String id) {
        App a = apps.get(id);
        if (a == null) throw new IllegalArgumentException("unknown app " + id);
        return a;
    }

    Session session(String id) {
        Session s = sessions.get(id);
        if (s == null) throw new IllegalArgumentException("unknown session " + id);
        return s;
    }

    User user(String app, String device) {
        return users.computeIfAbsent(app + "\n" + device, k -> new User(app, device));
    }

    User findUser(String app, String id) {
        User found = null;
        for (User u : users.values()) if (u.app.equals(app) && u.is(id)) found = u;
        return found;
    }

    /** The user's conversation that is not done, or a new one. */
    Session openSession(User u) {
        Session found = null;
        for (Session s : sessions.values()) if (s.user == u && !s.done) found = s;
        if (found != null) return found;
        Session s = new Session("session-" + (++sessionCount), u);
        s.group = u.group;
        sessions.put(s.id, s);
        return s;
    }

    String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String now3339() {
        return RFC3339.format(Instant.now());
    }

    static String now1123() {
        return RFC1123.format(Instant.now());
    }

    static JsonObject stat(String value) {
        JsonObject f = new JsonObject();
        f.addProperty("type", "stat");
        f.addProperty("value", value);
        return f;
    }

    /** A message frame from the operator: shown on the support side because its sender is the app id. */
    JsonObject operatorFrame(Session s, String type) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.addProperty("from", s.operator != null ? s.operator : apps.get(s.user.app).operator);
        f.addProperty("rid", UUID.randomUUID().toString());
        f.addProperty("sender", s.user.app);
        f.addProperty("stamp", now3339());
        return f;
    }

    /**
     * Hands a message to the user's open sockets; when there are none (or the user was sent
     * idle) it waits in the user's mailbox, and a push goes to the user's token if there is one.
     */
    void deliver(Session s, JsonObject frame, String pushText) {
        if (s.online()) {
            sendAll(s, frame);
            return;
        }
        User u = s.user;
        u.mailbox.add(frame);
        if (u.token != null && pushText != null) {
            String from = frame.has("from") ? frame.get("from").getAsString() : null;
            String message = from == null ? pushText : from + ": " + pushText;
            pushes.add(new Push(u.app, u.device, u.token, String.valueOf(u.mailbox.size()), message, System.currentTimeMillis()));
        }
        notifyAll();
    }

    void sendAll(Session s, JsonObject frame) {
        for (WebSocket c : new ArrayList<>(s.conns)) send(c, frame);
    }

    static void send(WebSocket c, JsonObject frame) {
        try {
            if (c.isOpen()) c.send(frame.toString());
        } catch (RuntimeException e) {
            // the socket went away meanwhile; its close callback tidies up
        }
    }

    void broadcast(String app, JsonObject frame) {
        for (Session s : sessions.values()) if (s.user.app.equals(app)) sendAll(s, frame);
    }

    String store(byte[] bytes) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, new StoredFile(bytes.clone(), Media.contentType(bytes)));
        return origin() + "files/" + id;
    }

    String fileId(String url) {
        int i = url.indexOf("/files/");
        return i < 0 ? url : url.substring(i + "/files/".length());
    }

    private List<Push> pushesOf(String device) {
        List<Push> out = new ArrayList<>();
        for (Push p : pushes) {
            User u = users.get(p.app() + "\n" + p.device());
            if (p.device().equals(device) || (u != null && u.is(device))) out.add(p);
        }
        return out;
    }

    private UserInfo snapshot(User u) {
        Map<String, String> data = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : u.userdata.entrySet())
            data.put(e.getKey(), text(e.getValue()));
        return new UserInfo(u.app, u.device, u.userId, u.token, u.group, Collections.unmodifiableMap(data),
                Collections.unmodifiableList(new ArrayList<>(u.updates)));
    }

    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive() && ((JsonPrimitive) e).isString()) return e.getAsString();
        return e.toString();
    }

    interface Condition {
        boolean holds();
    }

    /** Waits on this server's lock (held by the caller) until the condition holds or 10 s pass. */
    void waitUntil(Condition c) {
        long until = System.currentTimeMillis() + WAIT_MS;
        while (!c.holds()) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) return;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void pingAll() {
        JsonObject f = new JsonObject();
        f.addProperty("type", "ping");
        synchronized (this) {
            for (WebSocket c : new ArrayList<>(connections.keySet())) send(c, f);
        }
    }
}
