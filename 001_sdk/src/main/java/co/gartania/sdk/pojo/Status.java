package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "status" part of the me/status reply: a code from StatusCodes and its message. Its "data"
 * object is read separately as Data.
 */
public class Status {

    /**
     * Gson fills these fields by key; a missing "code" leaves 0 and a missing "message" leaves
     * null.
     */
    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("message")
    @Expose
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
