package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's current plan. limit and consumed are nullable Integers, so remaining data, for
 * example 1000 minus 250 giving 750, needs both to be non-null. expires and boughtOn are unparsed
 * strings.
 */
public class DataPlanMe {

    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("limit")
    @Expose
    private Integer limit;
    @SerializedName("consumed")
    @Expose
    private Integer consumed;
    @SerializedName("expires")
    @Expose
    private String expires;
    @SerializedName("boughtOn")
    @Expose
    private String boughtOn;
    @SerializedName("planName")
    @Expose
    private String planName;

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
     *     The limit
     */
    public Integer getLimit() {
        return limit;
    }

    /**
     * 
     * @param limit
     *     The limit
     */
    public void setLimit(Integer limit) {
        this.limit = limit;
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
     *     The expires
     */
    public String getExpires() {
        return expires;
    }

    /**
     * 
     * @param expires
     *     The expires
     */
    public void setExpires(String expires) {
        this.expires = expires;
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
     *     The planName
     */
    public String getPlanName() {
        return planName;
    }

    /**
     * 
     * @param planName
     *     The planName
     */
    public void setPlanName(String planName) {
        this.planName = planName;
    }

}
