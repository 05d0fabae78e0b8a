package com.cysato.android.websocket;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A client WebSocket (RFC 6455, ws:// or wss://) to one URI, carried by Java-WebSocket. It can be
 * connected again after it closed: every connect opens a new connection. connect returns at once;
 * the outcome arrives at the event handler as onOpen, or as onClose when the connection fails.
 * Pings are handed to the handler, which answers them with sendPong.
 */
public class WebSocket {
    private static final String TAG = "com.cysato.android.websocket.WebSocket";

    // One TLS factory for all connections, since each factory keeps a worker thread of its own.
    private static DefaultSSLWebSocketClientFactory sslFactory;

    private final URI uri;
    private WebSocketEventHandler handler;
    // The connection that is opening or open; null before the first connect and after a close.
    private WebSocketClient client;

    public WebSocket(URI uri) {
        this.uri = uri;
    }

    public void setEventHandler(WebSocketEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Opens a new connection, unless one is already opening or open.
     */
    public synchronized void connect() throws WebSocketException {
        if (client != null) return;
        WebSocketClient c = new Connection(uri);
        if ("wss".equals(uri.getScheme())) {
            try {
                c.setWebSocketFactory(getSSLFactory());
            } catch (Exception e) {
                throw new WebSocketException("TLS is not available", e);
            }
        }
        client = c;
        c.connect();
    }

    public void send(String text) throws WebSocketException {
        WebSocketClient c = client;
        if (c == null) throw new WebSocketException("not connected");
        try {
            c.send(text);
        } catch (RuntimeException e) {
            // NotYetConnectedException or WebsocketNotConnectedException
            throw new WebSocketException("not connected", e);
        }
    }

    /**
     * Answers a ping with its payload.
     */
    public void sendPong(byte[] payload) throws WebSocketException {
        WebSocketClient c = client;
        if (c == null) throw new WebSocketException("not connected");
        try {
            FramedataImpl1 pong = new FramedataImpl1(Framedata.Opcode.PONG);
            pong.setFin(true);
            pong.setPayload(ByteBuffer.wrap(payload));
            c.getConnection().sendFrame(pong);
        } catch (Exception e) {
            throw new WebSocketException("unable to send pong", e);
        }
    }

    /**
     * Starts the closing handshake; onClose follows when the connection has ended.
     */
    public void close() {
        WebSocketClient c = client;
        if (c != null) c.close();
    }

    private static synchronized DefaultSSLWebSocketClientFactory getSSLFactory() throws Exception {
        if (sslFactory == null) sslFactory = new DefaultSSLWebSocketClientFactory(SSLContext.getDefault());
        return sslFactory;
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        return a;
    }

    /**
     * One connection; its events go to the handler of the WebSocket.
     */
    private class Connection extends WebSocketClient {
        Connection(URI uri) {
            super(uri, new Draft_17());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            handler.onOpen();
        }

        @Override
        public void onMessage(String message) {
            handler.onMessage(new WebSocketMessage(message));
        }

        /**
         * Java-WebSocket ends a failed connect or a broken connection here too, after onError.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            synchronized (WebSocket.this) {
                if (client == this) client = null;
            }
            handler.onClose();
        }

        @Override
        public void onError(Exception e) {
            Log.v(TAG, "WebSocket error [" + e.getMessage() + "]", e);
        }

        /**
         * Not answered here: the handler answers with sendPong.
         */
        @Override
        public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata f) {
            handler.onPing(new WebSocketMessage(bytes(f.getPayloadData())));
        }

        @Override
        public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
            handler.onPong(new WebSocketMessage(bytes(f.getPayloadData())));
        }
    }
}
