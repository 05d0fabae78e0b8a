/*
 * Holds one app's uid string and name together with its rx, tx and total byte counts taken at a
 * start point and at an end point. These are plain mutable fields with no logic and no JSON
 * mapping. Nothing here computes a difference, so usage must be derived by the caller: for
 * example, rxBytesEnd 5000 minus rxBytesStart 1200 gives 3800.
 */
package co.gartania.sdk.pojo;

public class AppDataUsageObject {
     /**
      * The fields have package access, so other classes in co.gartania.sdk.pojo can read or write
      * them without the accessors. Unset counters read as 0.0.
      */
     String appUid;
     String appName;
     double rxBytesStart;
     double txBytesStart;
     double totalBytesStart;
     double rxBytesEnd;
     double txBytesEnd;
     double totalBytesEnd;

    public String getAppUid() {
        return appUid;
    }

    public void setAppUid(String appUid) {
        this.appUid = appUid;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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
