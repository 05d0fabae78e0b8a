package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the gartaNia part of the summary. count is Integer and consumed Long, so fractional
 * JSON values make parsing fail, and missing keys give null.
 */
public class SummaryGartaNiaResponse {
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("count")
    @Expose
    private Integer count;
    @SerializedName("consumed")
    @Expose
    private Long consumed;

    /**
     *
     * @return
     * The Id
     */
    public String getId() {
        return Id;
    }

    /**
     *
     * @param Id
     * The _id
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     *
     * @return
     * The count
     */
    public Integer getCount() {
        return count;
    }

    /**
     *
     * @param count
     * The count
     */
    public void setCount(Integer count) {
        this.count = count;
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

}
