package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the plan part of the summary. limit and consumed are Integer, so a JSON value
 * with a fractional part makes Gson fail to parse the response, and a missing key gives null.
 */
public class SummaryPlanObject {
    @SerializedName("limit")
    @Expose
    private Integer limit;
    @SerializedName("consumed")
    @Expose
    private Integer consumed;
    /**
     * Dates stay raw strings, in whatever format the server sends.
     */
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
     * The limit
     */
    public Integer getLimit() {
        return limit;
    }

    /**
     *
     * @param limit
     * The limit
     */
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     *
     * @return
     * The consumed
     */
    public Integer getConsumed() {
        return consumed;
    }

    /**
     *
     * @param consumed
     * The consumed
     */
    public void setConsumed(Integer consumed) {
        this.consumed = consumed;
    }

    /**
     *
     * @return
     * The expires
     */
    public String getExpires() {
        return expires;
    }

    /**
     *
     * @param expires
     * The expires
     */
    public void setExpires(String expires) {
        this.expires = expires;
    }

    /**
     *
     * @return
     * The boughtOn
     */
    public String getBoughtOn() {
        return boughtOn;
    }

    /**
     *
     * @param boughtOn
     * The boughtOn
     */
    public void setBoughtOn(String boughtOn) {
        this.boughtOn = boughtOn;
    }

    /**
     *
     * @return
     * The planName
     */
    public String getPlanName() {
        return planName;
    }

    /**
     *
     * @param planName
     * The planName
     */
    public void setPlanName(String planName) {
        this.planName = planName;
    }

}
