/*
 * Holds twelve byte counters as plain doubles: rx, tx and total values at a start and an end
 * point, once for a general set and once for a set prefixed carrier. The class only stores them. A
 * period's usage comes from subtracting start from end: for example, totalBytesEnd 9000 minus
 * totalBytesStart 4000 gives 5000. The fields have package access and default to 0.0, so a counter
 * never set reads as zero.
 */
package co.gartania.sdk.pojo;

public class DataUsageObject {
    /**
     * A double holds integral byte counts exactly only up to 2^53, about 9.0e15. Beyond that,
     * subtracting start from end can lose low-order bytes.
     */
    double rxBytesStart;
    double txBytesStart;
    double totalBytesStart;
    double rxBytesEnd;
    double txBytesEnd;
    double totalBytesEnd;
    /**
     * Nothing in this class relates the carrier set to the fields above. Each end value must be
     * paired with its own start, so use carrierRxBytesEnd minus carrierRxBytesStart, not
     * carrierRxBytesEnd minus rxBytesStart.
     */
    double carrierRxBytesStart;
    double carrierTxBytesStart;
    double carrierTotalBytesStart;
    double carrierRxBytesEnd;
    double carrierTxBytesEnd;
    double carrierTotalBytesEnd;

    public double getCarrierRxBytesStart() {
        return carrierRxBytesStart;
    }

    public void setCarrierRxBytesStart(double carrierRxBytesStart) {
        this.carrierRxBytesStart = carrierRxBytesStart;
    }

    public double getCarrierTxBytesStart() {
        return carrierTxBytesStart;
    }

    public void setCarrierTxBytesStart(double carrierTxBytesStart) {
        this.carrierTxBytesStart = carrierTxBytesStart;
    }

    public double getCarrierTotalBytesStart() {
        return carrierTotalBytesStart;
    }

    public void setCarrierTotalBytesStart(double carrierTotalBytesStart) {
        this.carrierTotalBytesStart = carrierTotalBytesStart;
    }

    public double getCarrierRxBytesEnd() {
        return carrierRxBytesEnd;
    }

    public void setCarrierRxBytesEnd(double carrierRxBytesEnd) {
        this.carrierRxBytesEnd = carrierRxBytesEnd;
    }

    public double getCarrierTxBytesEnd() {
        return carrierTxBytesEnd;
    }

    public void setCarrierTxBytesEnd(double carrierTxBytesEnd) {
        this.carrierTxBytesEnd = carrierTxBytesEnd;
    }

    public double getCarrierTotalBytesEnd() {
        return carrierTotalBytesEnd;
    }

    public void setCarrierTotalBytesEnd(double carrierTotalBytesEnd) {
        this.carrierTotalBytesEnd = carrierTotalBytesEnd;
    }

    public double getRxBytesStart() {
        return rxBytesStart;
    }

    public void setRxBytesStart(double rxBytesStart) {
        this.rxBytesStart = rxBytesStart;
    }

    public double getTxBytesStart() {
        return txBytesStart;
    }

    public void setTxBytesStart(double txBytesStart) {
        this.txBytesStart = txBytesStart;
    }

    public double getTotalBytesStart() {
        return totalBytesStart;
    }

    public void setTotalBytesStart(double totalBytesStart) {
        this.totalBytesStart = totalBytesStart;
    }

    public double getRxBytesEnd() {
        return rxBytesEnd;
    }

    public void setRxBytesEnd(double rxBytesEnd) {
        this.rxBytesEnd = rxBytesEnd;
    }

    public double getTxBytesEnd() {
        return txBytesEnd;
    }

    public void setTxBytesEnd(double txBytesEnd) {
        this.txBytesEnd = txBytesEnd;
    }

    public double getTotalBytesEnd() {
        return totalBytesEnd;
    }

    public void setTotalBytesEnd(double totalBytesEnd) {
        this.totalBytesEnd = totalBytesEnd;
    }
}
