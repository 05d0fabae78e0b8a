/*
 * Carries one application's package name, display name and transmit and receive amounts; the
 * amounts are primitive doubles, so unset ones read as 0, while unset names read as null.
 */
package co.gartania.sdk.pojo;

/**
 * One application's transmit and receive figures within an Update, like Update's own fields.
 */
public class AppUsage {
    String packageName;
    String appName;

    double tx;
    double rx;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public double getTx() {
        return tx;
    }

    public void setTx(double tx) {
        this.tx = tx;
    }

    public double getRx() {
        return rx;
    }

    public void setRx(double rx) {
        this.rx = rx;
    }
}
