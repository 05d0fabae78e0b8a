/*
 * Gson target for four independent flags read from a JSON body. Each flag is a boxed Boolean, so a
 * key missing from the JSON leaves null rather than false. Unboxing a getter result directly, as
 * in if (r.getPlanLimitReached()), would then throw NullPointerException, so comparing with
 * Boolean.TRUE avoids that.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarrierResponse {

    /**
     * Nothing in this class keeps the flags consistent with one another, so lotsOfDataLeft and
     * planLimitReached can both arrive true and callers must choose a precedence.
     */
    @SerializedName("lotsOfDataLeft")
    @Expose
    private Boolean lotsOfDataLeft;
    /**
     * The digits are part of the JSON key "plan90Reached" and must match it exactly for Gson to
     * fill this field.
     */
    @SerializedName("plan90Reached")
    @Expose
    private Boolean plan90Reached;
    @SerializedName("planLimitReached")
    @Expose
    private Boolean planLimitReached;
    @SerializedName("anyKindOfActivity")
    @Expose
    private Boolean anyKindOfActivity;

    /**
     * 
     * @return
     *     The lotsOfDataLeft
     */
    public Boolean getLotsOfDataLeft() {
        return lotsOfDataLeft;
    }

    /**
     * 
     * @param lotsOfDataLeft
     *     The lotsOfDataLeft
     */
    public void setLotsOfDataLeft(Boolean lotsOfDataLeft) {
        this.lotsOfDataLeft = lotsOfDataLeft;
    }

    /**
     * 
     * @return
     *     The plan90Reached
     */
    public Boolean getPlan90Reached() {
        return plan90Reached;
    }

    /**
     * 
     * @param plan90Reached
     *     The plan90Reached
     */
    public void setPlan90Reached(Boolean plan90Reached) {
        this.plan90Reached = plan90Reached;
    }

    /**
     * 
     * @return
     *     The planLimitReached
     */
    public Boolean getPlanLimitReached() {
        return planLimitReached;
    }

    /**
     * 
     * @param planLimitReached
     *     The planLimitReached
     */
    public void setPlanLimitReached(Boolean planLimitReached) {
        this.planLimitReached = planLimitReached;
    }

    /**
     * 
     * @return
     *     The anyKindOfActivity
     */
    public Boolean getAnyKindOfActivity() {
        return anyKindOfActivity;
    }

    /**
     * 
     * @param anyKindOfActivity
     *     The anyKindOfActivity
     */
    public void setAnyKindOfActivity(Boolean anyKindOfActivity) {
        this.anyKindOfActivity = anyKindOfActivity;
    }

}
