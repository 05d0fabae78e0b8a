/*
 * Snapshot of TrafficStats byte counters taken at construction. It holds either device-wide totals
 * with their mobile share, or one app's totals by UID with a package and display name. Wi-Fi
 * figures are derived as total minus mobile, and the MB getters divide by 1,000,000.
 */
package co.gartania.sdk.utils;

import android.net.TrafficStats;

public class TrafficRecord {

    double tx = 0;
    double rx = 0;
    double carrierTx = 0;
    double carrierRx = 0;

    String packageName = null;
    String appName = null;

    public TrafficRecord() {
        // TrafficStats returns UNSUPPORTED (-1) where a counter is unavailable, and that value is
        // stored as is.
        tx = TrafficStats.getTotalTxBytes();
        rx = TrafficStats.getTotalRxBytes();

        carrierTx = TrafficStats.getMobileTxBytes();
        carrierRx = TrafficStats.getMobileRxBytes();
    }


    /**
     * Carrier fields stay 0 here, so for a per-app record the Wi-Fi getters equal the full totals.
     */
    public TrafficRecord(int uid,String tag,String name) {
        this.tx = TrafficStats.getUidTxBytes(uid);
        this.rx = TrafficStats.getUidRxBytes(uid);
        this.packageName=tag;
        this.appName=name;
    }



    public double getTx() {
        return tx;
    }

    public double getTxInMB() {
        // Decimal megabytes: 2,500,000 bytes gives 2.5.
        return tx / (1000 * 1000);
    }

    public void setTx(double tx) {
        this.tx = tx;
    }

    public double getRx() {
        return rx;
    }

    public double getRxInMB() {
        return rx / (1000 * 1000)  ;
    }

    public void setRx(double rx) {
        this.rx = rx;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public double getCarrierRx() {
        return carrierRx;
    }
    public double getCarrierRxInMB() {
        return carrierRx / (1000 * 1000)  ;
    }


    public double getCarrierTx() {
        return carrierTx;
    }
    public double getCarrierTxInMB() {
        return carrierTx / (1000 * 1000)  ;
    }

    public double getWifiTx() {
        return getTx() - getCarrierTx();
    }
    public double getWifiTxInMB() {
        return (getTx() - getCarrierTx()) / (1000 * 1000);
    }


    public double getWifiRx() {
        return getRx() - getCarrierRx();
    }
    public double getWifiRxInMB() {
        return (getRx() - getCarrierRx()) / (1000 * 1000);
    }

    public String getAppName() {
        return appName;
    }
}
