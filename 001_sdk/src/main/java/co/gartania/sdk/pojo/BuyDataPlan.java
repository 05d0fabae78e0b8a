/*
 * Same two-key JSON shape as BoughtDataPlansResponse, with a Bought under "bought" and a
 * PlanDetail under "planDetail", but it does not implement Serializable, so it cannot go through
 * Java serialization. Keys missing from the JSON leave their field null, so callers should check
 * both getters.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuyDataPlan {

    @SerializedName("bought")
    @Expose
    private Bought bought;
    @SerializedName("planDetail")
    @Expose
    private PlanDetail planDetail;

    /**
     * 
     * @return
     *     The bought
     */
    public Bought getBought() {
        return bought;
    }

    /**
     * 
     * @param bought
     *     The bought
     */
    public void setBought(Bought bought) {
        this.bought = bought;
    }

    /**
     * 
     * @return
     *     The planDetail
     */
    public PlanDetail getPlanDetail() {
        return planDetail;
    }

    /**
     * 
     * @param planDetail
     *     The planDetail
     */
    public void setPlanDetail(PlanDetail planDetail) {
        this.planDetail = planDetail;
    }

}
