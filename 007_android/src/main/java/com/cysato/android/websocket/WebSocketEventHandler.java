package com.cysato.android.websocket;

/**
 * Receives the events of a {@link WebSocket}. There is no error event: a connection that fails
 * or drops ends with onClose.
 */
public interface WebSocketEventHandler {
    /**
     * Called once the connection is up; messages are expected only after this.
     */
    public void onOpen();

    public void onMessage(WebSocketMessage message);

    /**
     * Also ends a connection that failed or dropped; no reason or error is passed.
     */
    public void onClose();

    public void onPing(WebSocketMessage message);

    public void onPong(WebSocketMessage message);
}
