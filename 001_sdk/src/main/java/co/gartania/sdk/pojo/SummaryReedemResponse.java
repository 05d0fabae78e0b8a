/*
 * Gson model with two keys: "points" as a boxed Integer, which is null when absent, and "planId"
 * as an untyped Object.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryReedemResponse {
    @SerializedName("points")
    @Expose
    private Integer points;
    /**
     * Declared as Object, so Gson stores whatever JSON type arrives, such as a String, a Double or
     * a map, and callers must check the type before casting.
     */
    @SerializedName("planId")
    @Expose
    private Object planId;

    /**
     *
     * @return
     * The points
     */
    public Integer getPoints() {
        return points;
    }

    /**
     *
     * @param points
     * The points
     */
    public void setPoints(Integer points) {
        this.points = points;
    }

    /**
     *
     * @return
     * The planId
     */
    public Object getPlanId() {
        return planId;
    }

    /**
     *
     * @param planId
     * The planId
     */
    public void setPlanId(Object planId) {
        this.planId = planId;
    }

}
