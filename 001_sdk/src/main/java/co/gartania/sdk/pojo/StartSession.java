/*
 * Holds the reply to a session start as read by Gson. Each field is bound to a JSON key through
 * @SerializedName, including underscored keys such as "__v", "_id", "_priceEvent" and "_charges".
 * @Expose keeps a field when Gson is built to skip unannotated fields. The class only stores
 * values and computes nothing; its accessors read and write the fields directly.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StartSession {
    /**
     * Integer rather than int, so a missing "__v" leaves null, and a JSON value with a fractional
     * part such as 1.5 makes Gson fail the whole parse.
     */
    @SerializedName("__v")
    @Expose
    private Integer V;
    /**
     * Primitive double, so an absent key leaves 0.0 and a caller cannot tell no price from a price
     * of zero; dataLimit behaves the same.
     */
    @SerializedName("unitPrice")
    @Expose
    private double unitPrice;
    /**
     * Boxed Boolean, so it may be true, false or null when the key is absent; unboxing null into a
     * boolean throws NullPointerException, as with activeDataPlan.
     */
    @SerializedName("activeOffer")
    @Expose
    private Boolean activeOffer;
    @SerializedName("activeDataPlan")
    @Expose
    private Boolean activeDataPlan;
    @SerializedName("_priceEvent")
    @Expose
    private String PriceEvent;
    /**
     * Kept as the raw JSON text; no date parsing happens here.
     */
    @SerializedName("startedAt")
    @Expose
    private String startedAt;
    @SerializedName("dataLimit")
    @Expose
    private double dataLimit;
    @SerializedName("_id")
    @Expose
    private String Id;
    /**
     * Starts as an empty list, so an absent "_charges" key gives an empty list rather than null.
     * With element type Object, Gson fills it with generic values, such as maps for JSON objects
     * and Double for numbers.
     */
    @SerializedName("_charges")
    @Expose
    private List<Object> Charges = new ArrayList<>();

    /**
     * 
     * @return
     *     The V
     */
    public Integer getV() {
        return V;
    }

    /**
     * 
     * @param V
     *     The __v
     */
    public void setV(Integer V) {
        this.V = V;
    }

    /**
     * 
     * @return
     *     The unitPrice
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    /**
     * 
     * @param unitPrice
     *     The unitPrice
     */
    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * 
     * @return
     *     The activeOffer
     */
    public Boolean getActiveOffer() {
        return activeOffer;
    }

    /**
     * 
     * @param activeOffer
     *     The activeOffer
     */
    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }

    /**
     * 
     * @return
     *     The activeDataPlan
     */
    public Boolean getActiveDataPlan() {
        return activeDataPlan;
    }

    /**
     * 
     * @param activeDataPlan
     *     The activeDataPlan
     */
    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    /**
     * 
     * @return
     *     The PriceEvent
     */
    public String getPriceEvent() {
        return PriceEvent;
    }

    /**
     * 
     * @param PriceEvent
     *     The _priceEvent
     */
    public void setPriceEvent(String PriceEvent) {
        this.PriceEvent = PriceEvent;
    }

    /**
     * 
     * @return
     *     The startedAt
     */
    public String getStartedAt() {
        return startedAt;
    }

    /**
     * 
     * @param startedAt
     *     The startedAt
     */
    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    /**
     * 
     * @return
     *     The dataLimit
     */
    public double getDataLimit() {
        return dataLimit;
    }

    /**
     * 
     * @param dataLimit
     *     The dataLimit
     */
    public void setDataLimit(double dataLimit) {
        this.dataLimit = dataLimit;
    }

    /**
     * 
     * @return
     *     The Id
     */
    public String getId() {
        return Id;
    }

    /**
     * 
     * @param Id
     *     The _id
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     * 
     * @return
     *     The Charges
     */
    public List<Object> getCharges() {
        // Returns the held list itself, so changes made through it change this object.
        return Charges;
    }

    /**
     * 
     * @param Charges
     *     The _charges
     */
    public void setCharges(List<Object> Charges) {
        this.Charges = Charges;
    }
}
