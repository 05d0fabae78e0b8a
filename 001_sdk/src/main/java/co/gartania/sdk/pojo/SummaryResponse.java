/*
 * Gson model for the summary reply, grouping nested objects (referral, plan, gartaNia, redeem,
 * carrier, profit) with two plain strings, phoneNumber and doj. Gson builds each nested object
 * from its own JSON key, so an absent key leaves that field null and callers must check before
 * reading into it. A parse failure inside any nested object, such as in a Long or Integer field of
 * SummaryPlanObject or SummaryGartaNiaResponse, fails the parse of the whole reply.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryResponse {
    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("referral")
    @Expose
    private SummaryReferralResponse referral;
    @SerializedName("plan")
    @Expose
    private SummaryPlanObject plan;
    @SerializedName("gartaNia")
    @Expose
    private SummaryGartaNiaResponse gartaNia;
    @SerializedName("redeem")
    @Expose
    private SummaryReedemResponse redeem;
    @SerializedName("carrier")
    @Expose
    private SummaryCarrierResponse carrier;

    /**
     * Read from "profit" into SummaryProfit, whose consumed is an Integer while spent and profit
     * are Double, so only consumed rejects fractional JSON.
     */
    @SerializedName("profit")
    @Expose
    private SummaryProfit profit;
    @SerializedName("doj")
    @Expose
    private String doj;

    public String getDoj() {
        return doj;
    }

    public void setDoj(String doj) {
        this.doj = doj;
    }

    /**
     * Returns the held nested object itself, not a copy; the other nested getters work the same
     * way.
     */
    public SummaryProfit getProfit() {
        return profit;
    }

    public void setProfit(SummaryProfit profit) {
        this.profit = profit;
    }

    /**
     *
     * @return
     * The phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     *
     * @param phoneNumber
     * The phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     *
     * @return
     * The referral
     */
    public SummaryReferralResponse getReferral() {
        return referral;
    }

    /**
     *
     * @param referral
     * The referral
     */
    public void setReferral(SummaryReferralResponse referral) {
        this.referral = referral;
    }

    /**
     *
     * @return
     * The plan
     */
    public SummaryPlanObject getPlan() {
        return plan;
    }

    /**
     *
     * @param plan
     * The plan
     */
    public void setPlan(SummaryPlanObject plan) {
        this.plan = plan;
    }

    /**
     *
     * @return
     * The gartaNia
     */
    public SummaryGartaNiaResponse getGartaNia() {
        return gartaNia;
    }

    /**
     *
     * @param gartaNia
     * The gartaNia
     */
    public void setGartaNia(SummaryGartaNiaResponse gartaNia) {
        this.gartaNia = gartaNia;
    }

    /**
     *
     * @return
     * The redeem
     */
    public SummaryReedemResponse getRedeem() {
        return redeem;
    }

    /**
     *
     * @param redeem
     * The redeem
     */
    public void setRedeem(SummaryReedemResponse redeem) {
        this.redeem = redeem;
    }

    /**
     *
     * @return
     * The carrier
     */
    public SummaryCarrierResponse getCarrier() {
        return carrier;
    }

    /**
     *
     * @param carrier
     * The carrier
     */
    public void setCarrier(SummaryCarrierResponse carrier) {
        this.carrier = carrier;
    }

}
