package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for the session-update response. All numeric fields are primitive doubles, so missing
 * keys become 0.0.
 */
public class UpdateSession {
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
    @SerializedName("dataPlanLimit")
    @Expose
    private double dataPlanLimit;
    @SerializedName("_dataPlan")
    @Expose
    private String DataPlan;
    @SerializedName("carrierLastUsage")
    @Expose
    private double carrierLastUsage;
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
    private double totalSessionCost;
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
     * A double here, unlike the Integer in StartSession and the long in StopResponse for the same
     * key.
     */
    @SerializedName("__v")
    @Expose
    private double V;
    /**
     * Starts as an empty list; a JSON null or setCharges(null) replaces it with null.
     */
    @SerializedName("_charges")
    @Expose
    private List<Object> Charges = new ArrayList<Object>();

    /**
     *
     * @return
     * The Id
     */
    public String getId() {
        return Id;
    }

    /**
     *
     * @param Id
     * The _id
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     *
     * @return
     * The unitPrice
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    /**
     *
     * @param unitPrice
     * The unitPrice
     */
    public void setUnitPrice(Integer unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     *
     * @return
     * The activeOffer
     */
    public Boolean getActiveOffer() {
        return activeOffer;
    }

    /**
     *
     * @param activeOffer
     * The activeOffer
     */
    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }

    /**
     *
     * @return
     * The activeDataPlan
     */
    public Boolean getActiveDataPlan() {
        return activeDataPlan;
    }

    /**
     *
     * @param activeDataPlan
     * The activeDataPlan
     */
    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    /**
     *
     * @return
     * The dataPlanLimit
     */
    public double getDataPlanLimit() {
        return dataPlanLimit;
    }

    /**
     *
     * @param dataPlanLimit
     * The dataPlanLimit
     */
    public void setDataPlanLimit(Integer dataPlanLimit) {
        this.dataPlanLimit = dataPlanLimit;
    }

    /**
     *
     * @return
     * The DataPlan
     */
    public String getDataPlan() {
        return DataPlan;
    }

    /**
     *
     * @param DataPlan
     * The _dataPlan
     */
    public void setDataPlan(String DataPlan) {
        this.DataPlan = DataPlan;
    }

    /**
     *
     * @return
     * The carrierLastUsage
     */
    public double getCarrierLastUsage() {
        return carrierLastUsage;
    }

    /**
     *
     * @param carrierLastUsage
     * The carrierLastUsage
     */
    public void setCarrierLastUsage(Integer carrierLastUsage) {
        this.carrierLastUsage = carrierLastUsage;
    }

    /**
     *
     * @return
     * The isStop
     */
    public Boolean getIsStop() {
        return isStop;
    }

    /**
     *
     * @param isStop
     * The isStop
     */
    public void setIsStop(Boolean isStop) {
        this.isStop = isStop;
    }

    /**
     *
     * @return
     * The Device
     */
    public String getDevice() {
        return Device;
    }

    /**
     *
     * @param Device
     * The _device
     */
    public void setDevice(String Device) {
        this.Device = Device;
    }

    /**
     *
     * @return
     * The chargePending
     */
    public Boolean getChargePending() {
        return chargePending;
    }

    /**
     *
     * @param chargePending
     * The chargePending
     */
    public void setChargePending(Boolean chargePending) {
        this.chargePending = chargePending;
    }

    /**
     *
     * @return
     * The totalSessionCost
     */
    public double getTotalSessionCost() {
        return totalSessionCost;
    }

    /**
     *
     * @param totalSessionCost
     * The totalSessionCost
     */
    public void setTotalSessionCost(Integer totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    /**
     *
     * @return
     * The totalDataConsumed
     */
    public double getTotalDataConsumed() {
        return totalDataConsumed;
    }

    /**
     *
     * @param totalDataConsumed
     * The totalDataConsumed
     */
    public void setTotalDataConsumed(Integer totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed;
    }

    /**
     *
     * @return
     * The startedAt
     */
    public String getStartedAt() {
        return startedAt;
    }

    /**
     *
     * @param startedAt
     * The startedAt
     */
    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    /**
     *
     * @return
     * The dataLimit
     */
    public double getDataLimit() {
        return dataLimit;
    }

    /**
     *
     * @param dataLimit
     * The dataLimit
     */
    public void setDataLimit(Integer dataLimit) {
        this.dataLimit = dataLimit;
    }

    /**
     *
     * @return
     * The V
     */
    public double getV() {
        return V;
    }

    /**
     *
     * @param V
     * The __v
     */
    public void setV(Integer V) {
        this.V = V;
    }

    /**
     *
     * @return
     * The Charges
     */
    public List<Object> getCharges() {
        return Charges;
    }

    /**
     *
     * @param Charges
     * The _charges
     */
    public void setCharges(List<Object> Charges) {
        this.Charges = Charges;
    }
}
