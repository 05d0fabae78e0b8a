/*
 * Holds in-memory session state with no JSON mapping: an id, purchased megabytes, a per-megabyte
 * price, a stored cost, a data cap, a data counter and an offer id. getCost derives a price from
 * purchased megabytes and costPerMb, while getSessionCost returns only what setCost stored.
 */
package co.gartania.sdk.pojo;

import co.gartania.sdk.utils.UserInterface;

public class Session {

    private String sessionId = "0";
    /**
     * Defaults: a new instance has sessionId "0", costPerMb 0.01 and offerId "", and every other
     * number starts at 0.0.
     */
    private double mbsPurchased = 0.0, costPerMb = 0.01, cost = 0.0, maxDataLimit;
    private double dataCount;
    private String offerId = "";



    public double getDataCount() {
        return dataCount;
    }

    public void setDataCount(double dataCount) {
        this.dataCount = dataCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public double getMbsPurchased() {
        return mbsPurchased;
    }

    /**
     * Multiplies by 1,048,576 (1024 × 1024); for example, 2 gives 2,097,152.
     */
    public double getMbsPurchasedInBytes() {
        return mbsPurchased * 1.048576E06;
    }


    public void setMbsPurchased(double mbsPurchased) {
        this.mbsPurchased = mbsPurchased;
    }

    public double getCostPerMb() {
        return costPerMb;
    }

    public void setCostPerMb(double costPerMb) {
        this.costPerMb = costPerMb;
    }

    /**
     * Multiplies mbsPurchased by costPerMb and passes the product to UserInterface.round with 2.
     * For example, 150 × 0.01 gives 1.5.
     */
    public double getCost() {

        return UserInterface.round(mbsPurchased * costPerMb, 2);

    }
    /**
     * Returns the value from setCost, which is independent of getCost and unaffected by
     * mbsPurchased.
     */
    public double getSessionCost() {
        return cost;

    }
    /**
     * Example: a cost of 1.5 gives 1.99, and a cost of 0 gives 0.0.
     */
    public double getCostWithService() {
        // adds the fixed service fee when there is a cost at all
        return getCost() > 0 ? getCost() + 0.49 : 0.0;

    }


    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getMaxDataLimit() {
        return maxDataLimit;
    }


    public double getMaxDataLimitInBytes() {
        return maxDataLimit * 1.048576E06;
    }

    public void setMaxDataLimit(double maxDataLimit) {
        this.maxDataLimit = maxDataLimit;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    /**
     * Prints the stored cost field, not the computed getCost.
     */
    @Override
    public String toString() {
        return "Session{" +
                "sessionId='" + sessionId + '\'' +
                ", mbsPurchased=" + mbsPurchased +
                ", costPerMb=" + costPerMb +
                ", cost=" + cost +
                ", maxDataLimit=" + maxDataLimit +
                ", dataCount=" + dataCount +
                ", offerId='" + offerId + '\'' +
                '}';
    }
}
