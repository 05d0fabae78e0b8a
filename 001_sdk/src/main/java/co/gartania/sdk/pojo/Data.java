/*
 * Gson mapping for a JSON object that holds two boolean flags and a nested plan object under
 * "dataPlan".
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    /**
     * Boxed Boolean, so an absent key gives null, which is distinct from an explicit false. The
     * same holds for pendingCharge.
     */
    @SerializedName("paymentMethod")
    @Expose
    private Boolean paymentMethod;
    @SerializedName("pendingCharge")
    @Expose
    private Boolean pendingCharge;
    /**
     * Parsed into DataPlanMe, not DataPlan. Its keys (limit, consumed, expires, boughtOn,
     * planName) differ from DataPlan's, so the two types are not interchangeable.
     */
    @SerializedName("dataPlan")
    @Expose
    private DataPlanMe dataPlan;

    /**
     * 
     * @return
     *     The paymentMethod
     */
    public Boolean getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * 
     * @param paymentMethod
     *     The paymentMethod
     */
    public void setPaymentMethod(Boolean paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * 
     * @return
     *     The pendingCharge
     */
    public Boolean getPendingCharge() {
        return pendingCharge;
    }

    /**
     * 
     * @param pendingCharge
     *     The pendingCharge
     */
    public void setPendingCharge(Boolean pendingCharge) {
        this.pendingCharge = pendingCharge;
    }

    /**
     * 
     * @return
     *     The dataPlan
     */
    public DataPlanMe getDataPlan() {
        return dataPlan;
    }

    /**
     * 
     * @param dataPlan
     *     The dataPlan
     */
    public void setDataPlan(DataPlanMe dataPlan) {
        this.dataPlan = dataPlan;
    }

}
