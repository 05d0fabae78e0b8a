/*
 * Stands in for the support-chat server's live websocket gateway (the "gateway" URL of the auth
 * reply, ws://127.0.0.1:<port>/live/2), on the Java-WebSocket server. It takes the client's JSON
 * frames - init (spends an auth block), pong, msg (to the operator, or to a peer with "to"),
 * queue (answered with upload credentials), update (user and session data), peer, shutdown -
 * and sends stat, msg, url, queue and ping frames back. Plain Java, no Android classes.
 */
package stub.cysato;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ChatGateway extends WebSocketServer {
    private final ChatServer server;
    /** Set when the server socket could not be opened. */
    volatile Exception failure;
    /**
     * The library's selector, seen on the first accepted connection. Its stop() closes the server
     * channel but leaves the selector open, which keeps the port bound; shutdown() closes it.
     */
    volatile Selector selector;

    ChatGateway(ChatServer server, int port) {
        super(new InetSocketAddress(ChatServer.HOST, port));
        this.server = server;
    }

    @Override
    protected boolean onConnect(SelectionKey key) {
        selector = key.selector();
        return true;
    }

    /** stop(), then the selector, so that the port is free again at once. */
    void shutdown() {
        try {
            stop();
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
        Selector s = selector;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Nothing yet: the socket belongs to nobody until its init.
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (server) {
            ChatServer.Session s = server.connections.remove(conn);
            if (s == null) return;
            s.conns.remove(conn);
            if (s.conns.isEmpty()) tellWatchers(s, "invisible");
            server.notifyAll();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) failure = ex;
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject f;
        try {
            JsonElement e = new JsonParser().parse(text);
            if (!e.isJsonObject()) return;
            f = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return; // not JSON: ignored, as the client ignores such frames too
        }
        String type = str(f, "type");
        if (type == null) return;
        synchronized (server) {
            if ("init".equals(type)) {
                init(conn, f);
                return;
            }
            ChatServer.Session s = server.connections.get(conn);
            if (s == null) return; // nothing counts before init
            switch (type) {
                case "msg" -> message(s, f);
                case "queue" -> queue(conn, s, f);
                case "update" -> update(s, f);
                case "peer" -> peer(conn, s, f);
                case "shutdown" -> s.shutdown = true;
                default -> {
                }
            }
            server.notifyAll();
        }
    }

    /**
     * Spends the auth block: the socket joins the user's open conversation and gets "connected"
     * with the session id, the operators' state, "accepted" if an operator has the conversation,
     * then whatever waited in the mailbox. A missing or spent block (the client's init after an
     * idle poll carries none) gets "reload", which makes the client authenticate again.
     */
    private void init(WebSocket conn, JsonObject f) {
        String block = str(f, "auth");
        ChatServer.Grant g = block == null ? null : server.grants.remove(block);
        if (g == null) {
            JsonObject r = ChatServer.stat("reload");
            r.addProperty("delay", "0");
            ChatServer.send(conn, r);
            conn.close();
            return;
        }
        ChatServer.App app = server.apps.get(g.app());
        if (app == null || app.disabled) {
            ChatServer.send(conn, ChatServer.stat("disabled"));
            conn.close();
            return;
        }
        ChatServer.User u = server.user(g.app(), g.device());
        ChatServer.Session s = server.openSession(u);
        if (g.group() != null) s.group = g.group();
        ChatServer.Session before = server.connections.put(conn, s);
        if (before != null && before != s) before.conns.remove(conn);
        boolean wasOffline = s.conns.isEmpty();
        s.conns.add(conn);
        s.idle = false;
        s.shutdown = false;
        JsonObject connected = ChatServer.stat("connected");
        connected.addProperty("session", s.id);
        ChatServer.send(conn, connected);
        ChatServer.send(conn, ChatServer.stat(app.operatorOnline ? "operatoronline" : "operatoroffline"));
        if (s.operator != null) {
            JsonObject a = ChatServer.stat("accepted");
            a.addProperty("operator", s.operator);
            ChatServer.send(conn, a);
        }
        List<JsonObject> waiting = new ArrayList<>(u.mailbox);
        u.mailbox.clear();
        for (JsonObject m : waiting) server.sendAll(s, m);
        if (wasOffline) tellWatchers(s, "visible");
        if (s.peer != null) showPeer(conn, s);
        server.notifyAll();
    }

    /** A message: kept for the operator; with "to" it also goes to that user of the same app. */
    private void message(ChatServer.Session s, JsonObject f) {
        String as = str(f, "as");
        String body = ChatServer.text(f.get("body"));
        String to = str(f, "to");
        s.received.add(new ChatServer.Received("msg", as == null ? "text" : as, body, to, System.currentTimeMillis()));
        if (to == null) return;
        ChatServer.User target = server.findUser(s.user.app, to);
        if (target == null) return;
        ChatServer.Session t = server.openSession(target);
        JsonObject m = new JsonObject();
        m.addProperty("type", "msg");
        m.addProperty("from", s.user.name());
        m.addProperty("rid", UUID.randomUUID().toString());
        m.addProperty("sender", s.user.userId);
        m.addProperty("stamp", ChatServer.now3339());
        m.addProperty("as", as == null ? "text" : as);
        m.addProperty("body", body);
        String push = body;
        if ("image".equals(as) || "audio".equals(as)) {
            ChatServer.StoredFile file = server.files.get(server.fileId(body));
            if (file == null) return; // nothing was uploaded under that URL
            m.addProperty("url", body);
            m.addProperty("size", file.bytes().length);
            if ("image".equals(as)) {
                byte[] thumb = Media.thumbnail(file.bytes());
                m.addProperty("thumb", thumb == null ? body : server.store(thumb));
                m.addProperty("thumbsize", thumb == null ? file.bytes().length : thumb.length);
                push = "Picture";
            } else {
                m.addProperty("format", file.type());
                m.addProperty("duration", Media.duration(Media.seconds(file.bytes())));
                push = "Voice message";
            }
        }
        server.deliver(t, m, push);
    }

    /** An upload request: a one-time slot under the HTTP port, with the credentials its PUT must carry. */
    private void queue(WebSocket conn, ChatServer.Session s, JsonObject f) {
        String use = ChatServer.text(f.get("body"));
        String as = str(f, "as");
        s.received.add(new ChatServer.Received("queue", as, use, str(f, "to"), System.currentTimeMillis()));
        if (use == null) return;
        String fileId = UUID.randomUUID().toString().replace("-", "");
        ChatServer.Slot slot = new ChatServer.Slot(fileId, s.id, use, as, "Cysato " + server.token(), ChatServer.now1123());
        server.slots.put(fileId, slot);
        JsonObject r = new JsonObject();
        r.addProperty("type", "queue");
        r.addProperty("auth", slot.auth());
        r.addProperty("date", slot.date());
        r.addProperty("url", server.origin() + "files/" + fileId);
        r.addProperty("use", use);
        ChatServer.send(conn, r);
    }

    /** "userdata" changes the user's data (name, e-mail, context, ...); "sessiondata" carries typing. */
    private void update(ChatServer.Session s, JsonObject f) {
        String category = str(f, "category"), key = str(f, "key");
        if (category == null || key == null) return;
        JsonElement value = f.get("value");
        if ("userdata".equals(category)) {
            if (value == null || value.isJsonNull()) s.user.userdata.remove(key);
            else s.user.userdata.add(key, value);
        }
        s.user.updates.add(new ChatServer.Update(category, key, ChatServer.text(value), System.currentTimeMillis()));
    }

    /** The user wants to talk to another user of the app: told at once if that one is connected. */
    private void peer(WebSocket conn, ChatServer.Session s, JsonObject f) {
        s.peer = str(f, "peer");
        if (s.peer != null) showPeer(conn, s);
    }

    private void showPeer(WebSocket conn, ChatServer.Session s) {
        for (ChatServer.Session t : server.sessions.values()) {
            if (t == s || !t.user.app.equals(s.user.app) || !t.user.is(s.peer) || t.conns.isEmpty()) continue;
            JsonObject v = ChatServer.stat("visible");
            v.addProperty("peer", s.peer);
            v.addProperty("name", t.user.name());
            ChatServer.send(conn, v);
            return;
        }
    }

    /** Tells the users who asked for s's user as their peer that it came ("visible") or went ("invisible"). */
    private void tellWatchers(ChatServer.Session s, String value) {
        for (ChatServer.Session t : server.sessions.values()) {
            if (t == s || t.peer == null || !t.user.app.equals(s.user.app) || !s.user.is(t.peer)) continue;
            JsonObject v = ChatServer.stat(value);
            v.addProperty("peer", t.peer);
            v.addProperty("name", s.user.name());
            server.sendAll(t, v);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : ChatServer.text(e);
    }
}
