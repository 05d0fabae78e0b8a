/*
 * Maps an item with an id, event name and unit price from JSON through Gson. It implements
 * Serializable so an instance can travel through Java serialization.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class structure. Adding or
 * removing members makes previously serialized instances unreadable.
 */
public class Offer implements Serializable {
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("eventName")
    @Expose
    private String eventName;

    /**
     * Kept as text: Gson fills a String from either a JSON string or a JSON number, so parse the
     * value before doing any arithmetic.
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
