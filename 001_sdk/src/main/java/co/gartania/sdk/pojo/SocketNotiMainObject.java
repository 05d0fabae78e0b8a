/*
 * Wraps a socket message as a type string plus a data payload parsed into SocketNotiObject.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketNotiMainObject {

    /**
     * Stored as raw text and never checked here, so callers choose how to handle each value.
     */
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("data")
    @Expose
    private SocketNotiObject data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SocketNotiObject getData() {
        return data;
    }

    public void setData(SocketNotiObject data) {
        this.data = data;
    }
}
