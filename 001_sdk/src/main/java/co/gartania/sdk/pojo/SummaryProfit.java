package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the profit part of the summary. All fields are boxed and may be null when the key
 * is absent.
 */
public class SummaryProfit {
    /**
     * Integer, so a fractional "consumed" value in the JSON makes parsing fail; spent and profit
     * are Double and accept fractions.
     */
    @SerializedName("consumed")
    @Expose
    private Integer consumed;
    @SerializedName("spent")
    @Expose
    private Double spent;
    @SerializedName("profit")
    @Expose
    private Double profit;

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
     * The spent
     */
    public Double getSpent() {
        return spent;
    }

    /**
     *
     * @param spent
     * The spent
     */
    public void setSpent(Double spent) {
        this.spent = spent;
    }

    /**
     *
     * @return
     * The profit
     */
    public Double getProfit() {
        return profit;
    }

    /**
     *
     * @param profit
     * The profit
     */
    public void setProfit(Double profit) {
        this.profit = profit;
    }

}
