/*
 * Maps the same three JSON keys as Offer ("_id", "eventName", "unitPrice") but as a distinct type,
 * so the two cannot be swapped without conversion. It is Serializable with no declared
 * serialVersionUID, so changing its fields changes the derived identifier.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Recommendation implements Serializable {
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("eventName")
    @Expose
    private String eventName;

    /**
     * A String, so Gson accepts either a quoted or a numeric JSON value; convert it before
     * calculating with it.
     */
    @SerializedName("unitPrice")
    @Expose
    private String unitPrice;

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }
}
