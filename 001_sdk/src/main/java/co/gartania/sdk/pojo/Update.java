/*
 * Plain holder of usage totals, split into send and receive pairs for wifi, carrier data and
 * overall use, plus a per-app list; unlike its neighbours it has no Gson annotations.
 */
package co.gartania.sdk.pojo;

import java.util.List;

public class Update {
    /**
     * Fields have package access, so other classes in co.gartania.sdk.pojo can read and write them
     * without the accessors; doubles that are never set stay 0.0.
     */
    double gartania;

    double wifiTx;
    double wifiRx;

    double carrierDataTx;
    double carrierDataRx;

    double totalUsageTx;
    double totalUsageRx;

    /**
     * Null until setAppUsage is called; no empty list is created here.
     */
    List<AppUsage> appUsage;

    public double getGartania() {
        return gartania;
    }

    public void setGartania(double gartania) {
        this.gartania = gartania;
    }

    public double getWifiTx() {
        return wifiTx;
    }

    public void setWifiTx(double wifiTx) {
        this.wifiTx = wifiTx;
    }

    public double getWifiRx() {
        return wifiRx;
    }

    public void setWifiRx(double wifiRx) {
        this.wifiRx = wifiRx;
    }

    public double getCarrierDataTx() {
        return carrierDataTx;
    }

    public void setCarrierDataTx(double carrierDataTx) {
        this.carrierDataTx = carrierDataTx;
    }

    public double getCarrierDataRx() {
        return carrierDataRx;
    }

    public void setCarrierDataRx(double carrierDataRx) {
        this.carrierDataRx = carrierDataRx;
    }

    public double getTotalUsageTx() {
        return totalUsageTx;
    }

    public void setTotalUsageTx(double totalUsageTx) {
        this.totalUsageTx = totalUsageTx;
    }

    public double getTotalUsageRx() {
        return totalUsageRx;
    }

    public void setTotalUsageRx(double totalUsageRx) {
        this.totalUsageRx = totalUsageRx;
    }

    /**
     * Returns the stored list itself, or null if none was set.
     */
    public List<AppUsage> getAppUsage() {
        return appUsage;
    }

    public void setAppUsage(List<AppUsage> appUsage) {
        this.appUsage = appUsage;
    }
}
