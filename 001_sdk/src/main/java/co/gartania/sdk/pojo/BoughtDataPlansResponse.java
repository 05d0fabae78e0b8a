/*
 * Gson-mapped pair of a Bought record under the JSON key "bought" and a PlanDetail under
 * "planDetail". Either one stays null when its key is absent from the parsed JSON. It implements
 * Serializable, so the nested objects it holds are written out with it.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BoughtDataPlansResponse implements Serializable {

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
