package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the carrier part of the summary. Every field is boxed, so any key left out of the
 * JSON reads back as null and callers must check before unboxing.
 */
public class SummaryCarrierResponse {
    @SerializedName("rx")
    @Expose
    private Double rx;
    @SerializedName("tx")
    @Expose
    private Double tx;
    @SerializedName("consumed")
    @Expose
    private Double consumed;
    @SerializedName("limit")
    @Expose
    private Double limit;
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    @SerializedName("cycleDate")
    @Expose
    private String cycleDate;
    @SerializedName("expires")
    @Expose
    private String expires;

    /**
     *
     * @return
     * The rx
     */
    public Double getRx() {
        return rx;
    }

    /**
     *
     * @param rx
     * The rx
     */
    public void setRx(Double rx) {
        this.rx = rx;
    }

    /**
     *
     * @return
     * The tx
     */
    public Double getTx() {
        return tx;
    }

    /**
     *
     * @param tx
     * The tx
     */
    public void setTx(Double tx) {
        this.tx = tx;
    }

    /**
     *
     * @return
     * The consumed
     */
    public Double getConsumed() {
        return consumed;
    }

    /**
     *
     * @param consumed
     * The consumed
     */
    public void setConsumed(Double consumed) {
        this.consumed = consumed;
    }

    /**
     *
     * @return
     * The limit
     */
    public Double getLimit() {
        return limit;
    }

    /**
     *
     * @param limit
     * The limit
     */
    public void setLimit(Double limit) {
        this.limit = limit;
    }

    /**
     *
     * @return
     * The cycleDate
     */
    public String getCycleDate() {
        return cycleDate;
    }

    /**
     *
     * @param cycleDate
     * The cycleDate
     */
    public void setCycleDate(String cycleDate) {
        this.cycleDate = cycleDate;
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

}
