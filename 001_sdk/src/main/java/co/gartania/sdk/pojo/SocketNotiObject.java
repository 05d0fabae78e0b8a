package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "data" of a socket notification: its type (e.g. "VPN_DISCONNECT"), the text to show, and the
 * id to acknowledge it with.
 */
public class SocketNotiObject {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * The key is exactly "ackID"; Gson matches keys case-sensitively.
     */
    @SerializedName("ackID")
    @Expose
    private String ackID;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAckID() {
        return ackID;
    }

    public void setAckID(String ackID) {
        this.ackID = ackID;
    }
}
