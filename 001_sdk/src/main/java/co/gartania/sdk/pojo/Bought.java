package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Bought implements Serializable {

    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("isValid")
    @Expose
    private Boolean isValid;
    @SerializedName("paymentStatus")
    @Expose
    private Boolean paymentStatus;
    @SerializedName("_dataPlan")
    @Expose
    private String DataPlan;
    @SerializedName("_device")
    @Expose
    private String Device;
    /**
     * dataLimit and consumed are Integer, so a fractional JSON value will fail to parse. Either
     * one may also be null, so check before unboxing in arithmetic.
     */
    @SerializedName("dataLimit")
    @Expose
    private Integer dataLimit;
    /**
     * validTill and boughtOn are kept as raw strings and never parsed here, so any date handling
     * is left to the caller.
     */
    @SerializedName("validTill")
    @Expose
    private String validTill;
    @SerializedName("boughtOn")
    @Expose
    private String boughtOn;
    @SerializedName("amountPaid")
    @Expose
    private Integer amountPaid;
    @SerializedName("consumed")
    @Expose
    private Integer consumed;
    /**
     * The __v key is carried through unchanged and is not interpreted anywhere in this class.
     */
    @SerializedName("__v")
    @Expose
    private Integer V;
    /**
     * This field is typed ActiveCharge, not Charge, so a change to Charge does not affect how this
     * field is parsed.
     */
    @SerializedName("_charge")
    @Expose
    private ActiveCharge Charge;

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
     *     The isValid
     */
    public Boolean getIsValid() {
        return isValid;
    }

    /**
     * 
     * @param isValid
     *     The isValid
     */
    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * 
     * @return
     *     The paymentStatus
     */
    public Boolean getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * 
     * @param paymentStatus
     *     The paymentStatus
     */
    public void setPaymentStatus(Boolean paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * 
     * @return
     *     The DataPlan
     */
    public String getDataPlan() {
        return DataPlan;
    }

    /**
     * 
     * @param DataPlan
     *     The _dataPlan
     */
    public void setDataPlan(String DataPlan) {
        this.DataPlan = DataPlan;
    }

    /**
     * 
     * @return
     *     The Device
     */
    public String getDevice() {
        return Device;
    }

    /**
     * 
     * @param Device
     *     The _device
     */
    public void setDevice(String Device) {
        this.Device = Device;
    }

    /**
     * 
     * @return
     *     The dataLimit
     */
    public Integer getDataLimit() {
        return dataLimit;
    }

    /**
     * 
     * @param dataLimit
     *     The dataLimit
     */
    public void setDataLimit(Integer dataLimit) {
        this.dataLimit = dataLimit;
    }

    /**
     * 
     * @return
     *     The validTill
     */
    public String getValidTill() {
        return validTill;
    }

    /**
     * 
     * @param validTill
     *     The validTill
     */
    public void setValidTill(String validTill) {
        this.validTill = validTill;
    }

    /**
     * 
     * @return
     *     The boughtOn
     */
    public String getBoughtOn() {
        return boughtOn;
    }

    /**
     * 
     * @param boughtOn
     *     The boughtOn
     */
    public void setBoughtOn(String boughtOn) {
        this.boughtOn = boughtOn;
    }

    /**
     * 
     * @return
     *     The amountPaid
     */
    public Integer getAmountPaid() {
        return amountPaid;
    }

    /**
     * 
     * @param amountPaid
     *     The amountPaid
     */
    public void setAmountPaid(Integer amountPaid) {
        this.amountPaid = amountPaid;
    }

    /**
     * 
     * @return
     *     The consumed
     */
    public Integer getConsumed() {
        return consumed;
    }

    /**
     * 
     * @param consumed
     *     The consumed
     */
    public void setConsumed(Integer consumed) {
        this.consumed = consumed;
    }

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
     *     The Charge
     */
    public ActiveCharge getCharge() {
        return Charge;
    }

    /**
     * 
     * @param Charge
     *     The _charge
     */
    public void setCharge(ActiveCharge Charge) {
        this.Charge = Charge;
    }

}
