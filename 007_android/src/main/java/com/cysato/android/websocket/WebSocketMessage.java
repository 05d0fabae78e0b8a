package com.cysato.android.websocket;

import java.nio.charset.Charset;

/**
 * One frame received on a {@link WebSocket}: the text of a text frame, or the payload of a ping
 * or pong frame.
 */
public class WebSocketMessage {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] message;

    /**
     * The array is kept as given, not copied, so getMessage hands out these same bytes.
     */
    WebSocketMessage(byte[] message) {
        this.message = message;
    }

    WebSocketMessage(String text) {
        this(text.getBytes(UTF8));
    }

    /**
     * Returns the payload as sent, which is what {@link WebSocket#sendPong(byte[])} echoes back.
     */
    public byte[] getMessage() {
        return message;
    }

    public String getText() {
        // Decodes as UTF-8; bytes that are not valid UTF-8 become replacement characters rather
        // than an error.
        return new String(message, UTF8);
    }
}
