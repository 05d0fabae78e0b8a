package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the plan part of the summary. limit and consumed are Long, so a JSON value
 * with a fractional part makes Gson fail to parse the response, and a missing key gives null.
 */
public class SummaryPlanObject {
    @SerializedName("limit")
    @Expose
    private Long limit;
    @SerializedName("consumed")
    @Expose
    private Long consumed;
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
    public Long getLimit() {
        return limit;
    }

    /**
     *
     * @param limit
     * The limit
     */
    public void setLimit(Long limit) {
        this.limit = limit;
    }

    /**
     *
     * @return
     * The consumed
     */
    public Long getConsumed() {
        return consumed;
    }

    /**
     *
     * @param consumed
     * The consumed
     */
    public void setConsumed(Long consumed) {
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
