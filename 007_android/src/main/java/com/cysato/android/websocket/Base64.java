package com.cysato.android.websocket;

import java.io.IOException;

/**
 * Decodes the Base64 bodies of binary chat messages, with the codec of Java-WebSocket.
 */
public class Base64 {

    public static byte[] decode(String s) throws IOException {
        return org.java_websocket.util.Base64.decode(s);
    }
}
