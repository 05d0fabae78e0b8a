package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for the session-stop response. It implements Serializable, so every nested type it
 * holds (Charge, CardDetail, RatingObject) must be serializable too, or Java serialization of this
 * object fails at runtime.
 */
public class StopResponse implements Serializable {
    @SerializedName("chargeDateTime")
    @Expose
    private String chargeDateTime;
    @SerializedName("chargedFor")
    @Expose
    private double chargedFor;
    @SerializedName("stoppedAt")
    @Expose
    private String stoppedAt;
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("unitPrice")
    @Expose
    private double unitPrice;
    @SerializedName("activeOffer")
    @Expose
    private Boolean activeOffer;
    @SerializedName("activeDataPlan")
    @Expose
    private Boolean activeDataPlan;
    @SerializedName("_dataPlan")
    @Expose
    private String DataPlan;
    @SerializedName("isStop")
    @Expose
    private Boolean isStop;
    @SerializedName("_device")
    @Expose
    private String Device;
    @SerializedName("chargePending")
    @Expose
    private Boolean chargePending;
    /**
     * Boxed Double, unlike the primitive cost fields elsewhere, so a missing "totalSessionCost"
     * gives null; unboxing it without a check throws NullPointerException.
     */
    @SerializedName("totalSessionCost")
    @Expose
    private Double totalSessionCost;
    /**
     * A primitive double, so it defaults to 0.0 when the key is absent.
     */
    @SerializedName("totalDataConsumed")
    @Expose
    private double totalDataConsumed;
    @SerializedName("startedAt")
    @Expose
    private String startedAt;
    @SerializedName("dataLimit")
    @Expose
    private double dataLimit;
    /**
     * Held as a long here, while StartSession uses Integer and UpdateSession uses double for the
     * same "__v" key.
     */
    @SerializedName("__v")
    @Expose
    private long V;
    /**
     * Typed as Charge, so Gson builds Charge objects here, unlike the untyped lists in the start
     * and update models. A JSON null replaces the empty default with null.
     */
    @SerializedName("_charges")
    @Expose
    private List<Charge> Charges = new ArrayList<>();
    /**
     * Boxed, so it is null when the server omits the key.
     */
    @SerializedName("serviceCharge")
    @Expose
    private Double serviceCharge;
    /**
     * Null when "cardDetail" is absent from the response.
     */
    @SerializedName("cardDetail")
    @Expose
    private CardDetail cardDetail;
    /**
     * Null when "rating" is absent from the response.
     */
    @SerializedName("rating")
    @Expose
    private RatingObject rating;

    /**
     * @return The rating
     */
    public RatingObject getRating() {
        return rating;
    }

    /**
     * @param rating The rating
     */
    public void setRating(RatingObject rating) {
        this.rating = rating;
    }

    /**
     * @return The cardDetail
     */
    public CardDetail getCardDetail() {
        return cardDetail;
    }

    /**
     * @param cardDetail The cardDetail
     */
    public void setCardDetail(CardDetail cardDetail) {
        this.cardDetail = cardDetail;
    }

    /**
     * @return The serviceCharge
     */
    public Double getServiceCharge() {
        return serviceCharge;
    }

    /**
     * @param serviceCharge The serviceCharge
     */
    public void setServiceCharge(Double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    /**
     * @return The chargeDateTime
     */
    public String getChargeDateTime() {
        return chargeDateTime;
    }

    /**
     * @param chargeDateTime The chargeDateTime
     */
    public void setChargeDateTime(String chargeDateTime) {
        this.chargeDateTime = chargeDateTime;
    }

    /**
     * @return The chargedFor
     */
    public double getChargedFor() {
        return chargedFor;
    }

    /**
     * @param chargedFor The chargedFor
     */
    public void setChargedFor(double chargedFor) {
        this.chargedFor = chargedFor;
    }

    /**
     * @return The stoppedAt
     */
    public String getStoppedAt() {
        return stoppedAt;
    }

    /**
     * @param stoppedAt The stoppedAt
     */
    public void setStoppedAt(String stoppedAt) {
        this.stoppedAt = stoppedAt;
    }

    /**
     * @return The Id
     */
    public String getId() {
        return Id;
    }

    /**
     * @param Id The _id
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     * @return The unitPrice
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    /**
     * @param unitPrice The unitPrice
     */
    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * @return The activeOffer
     */
    public Boolean getActiveOffer() {
        return activeOffer;
    }

    /**
     * @param activeOffer The activeOffer
     */
    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }

    /**
     * @return The activeDataPlan
     */
    public Boolean getActiveDataPlan() {
        return activeDataPlan;
    }

    /**
     * @param activeDataPlan The activeDataPlan
     */
    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    /**
     * @return The DataPlan
     */
    public String getDataPlan() {
        return DataPlan;
    }

    /**
     * @param DataPlan The _dataPlan
     */
    public void setDataPlan(String DataPlan) {
        this.DataPlan = DataPlan;
    }

    /**
     * @return The isStop
     */
    public Boolean getIsStop() {
        return isStop;
    }

    /**
     * @param isStop The isStop
     */
    public void setIsStop(Boolean isStop) {
        this.isStop = isStop;
    }

    /**
     * @return The Device
     */
    public String getDevice() {
        return Device;
    }

    /**
     * @param Device The _device
     */
    public void setDevice(String Device) {
        this.Device = Device;
    }

    /**
     * @return The chargePending
     */
    public Boolean getChargePending() {
        return chargePending;
    }

    /**
     * @param chargePending The chargePending
     */
    public void setChargePending(Boolean chargePending) {
        this.chargePending = chargePending;
    }

    /**
     * @return The totalSessionCost
     */
    public Double getTotalSessionCost() {
        return totalSessionCost;
    }

    /**
     * @param totalSessionCost The totalSessionCost
     */
    public void setTotalSessionCost(Double totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    /**
     * @return The totalDataConsumed
     */
    public double getTotalDataConsumed() {
        return totalDataConsumed;
    }

    /**
     * @param totalDataConsumed The totalDataConsumed
     */
    public void setTotalDataConsumed(double totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed;
    }

    /**
     * @return The startedAt
     */
    public String getStartedAt() {
        return startedAt;
    }

    /**
     * @param startedAt The startedAt
     */
    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    /**
     * @return The dataLimit
     */
    public double getDataLimit() {
        return dataLimit;
    }

    /**
     * @param dataLimit The dataLimit
     */
    public void setDataLimit(double dataLimit) {
        this.dataLimit = dataLimit;
    }

    /**
     * @return The V
     */
    public long getV() {
        return V;
    }

    /**
     * @param V The __v
     */
    public void setV(long V) {
        this.V = V;
    }

    /**
     * @return The Charges
     */
    public List<Charge> getCharges() {
        return Charges;
    }

    /**
     * @param Charges The _charges
     */
    public void setCharges(List<Charge> Charges) {
        this.Charges = Charges;
    }
}
