/*
 * Gson mapping for a JSON body with two arrays: "recommendation", parsed into
 * DataPlanRecommendation items, and "dataPlans", parsed into DataPlan items. Both lists start
 * empty, so a body lacking either key still yields an empty list. An explicit JSON null replaces
 * the list with null.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataPlanResponse implements Serializable {

    @SerializedName("recommendation")
    @Expose
    private List<DataPlanRecommendation> recommendation = new ArrayList<DataPlanRecommendation>();
    @SerializedName("dataPlans")
    @Expose
    private List<DataPlan> dataPlans = new ArrayList<DataPlan>();

    /**
     * 
     * @return
     *     The recommendation
     */
    public List<DataPlanRecommendation> getRecommendation() {
        return recommendation;
    }

    /**
     * 
     * @param recommendation
     *     The recommendation
     */
    public void setRecommendation(List<DataPlanRecommendation> recommendation) {
        // Keeps the caller's list reference as is, so later changes to that list show through the
        // getter, and a null argument makes the getter return null.
        this.recommendation = recommendation;
    }

    /**
     * 
     * @return
     *     The dataPlans
     */
    public List<DataPlan> getDataPlans() {
        return dataPlans;
    }

    /**
     * 
     * @param dataPlans
     *     The dataPlans
     */
    public void setDataPlans(List<DataPlan> dataPlans) {
        this.dataPlans = dataPlans;
    }

}
