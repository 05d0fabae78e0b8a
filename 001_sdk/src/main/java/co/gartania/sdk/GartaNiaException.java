package co.gartania.sdk;

/**
 * Thrown when the SDK can't be used, e.g. when the host has not set its credentials.
 */
public class GartaNiaException extends Exception {

    /**
     * Takes only a message; there is no constructor with a cause.
     */
    public GartaNiaException(String message) {
        super(message);
    }
}
