/*
 * Maps one history record from JSON through Gson. It holds prices, data totals, timestamps kept as
 * raw strings, and a nested rating and list of charges. Keys that begin with underscores ("_id",
 * "_device", "_charges", "__v") are bound to capitalised fields by @SerializedName, so the Java
 * names never have to match the JSON.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HistoryResponse {
    /**
     * Numeric fields are Double, so a missing key yields null rather than 0.0, and a JSON integer
     * such as 3 is read as 3.0.
     */
    @SerializedName("unitPrice")
    @Expose
    private Double unitPrice;
    @SerializedName("activeOffer")
    @Expose
    private Boolean activeOffer;
    @SerializedName("activeDataPlan")
    @Expose
    private Boolean activeDataPlan;
    @SerializedName("carrierLastUsage")
    @Expose
    private Double carrierLastUsage;
    @SerializedName("isStop")
    @Expose
    private Boolean isStop;
    @SerializedName("_device")
    @Expose
    private String Device;
    @SerializedName("chargePending")
    @Expose
    private Boolean chargePending;
    @SerializedName("totalSessionCost")
    @Expose
    private Double totalSessionCost;
    @SerializedName("totalDataConsumed")
    @Expose
    private Double totalDataConsumed;
    /**
     * The timestamps startedAt, stoppedAt and chargeDateTime are stored exactly as the server
     * sends them. Nothing here parses them, so any date arithmetic needs an explicit parse by the
     * caller.
     */
    @SerializedName("startedAt")
    @Expose
    private String startedAt;
    @SerializedName("dataLimit")
    @Expose
    private Double dataLimit;
    @SerializedName("__v")
    @Expose
    private Integer V;
    @SerializedName("chargeDateTime")
    @Expose
    private String chargeDateTime;
    @SerializedName("chargedFor")
    @Expose
    private Double chargedFor;
    @SerializedName("note")
    @Expose
    private String note;
    @SerializedName("stoppedAt")
    @Expose
    private String stoppedAt;
    /**
     * Starts as an empty list so a record without "_charges" still iterates safely. An explicit
     * JSON null for the key, however, replaces it with null.
     */
    @SerializedName("_charges")
    @Expose
    private List<Charge> Charges = new ArrayList<>();
    @SerializedName("rating")
    @Expose
    private RatingObject rating;
    @SerializedName("_id")
    @Expose
    private String Id;

    /**
     * Because a no-argument constructor exists, Gson calls it when parsing, and field initialisers
     * such as the empty Charges list run before the JSON values are applied.
     */
    public HistoryResponse() {
    }

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public RatingObject getRating() {
        return rating;
    }

    public void setRating(RatingObject rating) {
        this.rating = rating;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Boolean getActiveOffer() {
        return activeOffer;
    }

    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }

    public Boolean getActiveDataPlan() {
        return activeDataPlan;
    }

    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    public Double getCarrierLastUsage() {
        return carrierLastUsage;
    }

    public void setCarrierLastUsage(Double carrierLastUsage) {
        this.carrierLastUsage = carrierLastUsage;
    }

    public Boolean getIsStop() {
        return isStop;
    }

    public void setIsStop(Boolean isStop) {
        this.isStop = isStop;
    }

    public String getDevice() {
        return Device;
    }

    public void setDevice(String Device) {
        this.Device = Device;
    }

    public Boolean getChargePending() {
        return chargePending;
    }

    public void setChargePending(Boolean chargePending) {
        this.chargePending = chargePending;
    }

    public Double getTotalSessionCost() {
        return totalSessionCost;
    }

    public void setTotalSessionCost(Double totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    public Double getTotalDataConsumed() {
        return totalDataConsumed;
    }

    public void setTotalDataConsumed(Double totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public Double getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(Double dataLimit) {
        this.dataLimit = dataLimit;
    }

    public Integer getV() {
        return V;
    }

    public void setV(Integer V) {
        this.V = V;
    }

    public String getChargeDateTime() {
        return chargeDateTime;
    }

    public void setChargeDateTime(String chargeDateTime) {
        this.chargeDateTime = chargeDateTime;
    }

    public Double getChargedFor() {
        return chargedFor;
    }

    public void setChargedFor(Double chargedFor) {
        this.chargedFor = chargedFor;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStoppedAt() {
        return stoppedAt;
    }

    public void setStoppedAt(String stoppedAt) {
        this.stoppedAt = stoppedAt;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from it changes this
     * record.
     */
    public List<Charge> getCharges() {
        return Charges;
    }

    /**
     * Stores the caller's reference directly; passing null makes later getCharges calls return
     * null.
     */
    public void setCharges(List<Charge> Charges) {
        this.Charges = Charges;
    }


}
