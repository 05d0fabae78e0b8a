package com.cysato.android.websocket;

/**
 * A failure to connect to, or to write on, a {@link WebSocket}.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that led to this one as the cause, so its stack trace is not lost.
     */
    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
