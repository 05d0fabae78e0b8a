/*
 * Receives a finished request's outcome: either the response text or a ServerError.
 */
package co.gartania.sdk.network;

import co.gartania.sdk.utils.ServerError;

public interface CallBackListener {
    public void callback(String data, ServerError error);
}
