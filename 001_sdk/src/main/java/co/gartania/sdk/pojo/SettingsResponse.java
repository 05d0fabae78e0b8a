/*
 * Maps the "settings" object inside DeviceResponse through Gson: a data limit, a carrier string, a
 * billing cycle day and a stop flag. The boxed fields become null when their keys are missing.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsResponse {
    /**
     * Primitive long, so a missing key reads as 0, and a fractional JSON value makes parsing fail
     * instead of truncating.
     */
    @SerializedName("data_limit")
    @Expose
    private long dataLimit;
    @SerializedName("carrier")
    @Expose
    private String carrier;
    @SerializedName("billing_cycle_day")
    @Expose
    private Integer billingCycleDay;
    @SerializedName("stop_data")
    @Expose
    private Boolean stopData;

    public long getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public Integer getBillingCycleDay() {
        return billingCycleDay;
    }

    public void setBillingCycleDay(Integer billingCycleDay) {
        this.billingCycleDay = billingCycleDay;
    }

    public Boolean getStopData() {
        return stopData;
    }

    public void setStopData(Boolean stopData) {
        this.stopData = stopData;
    }

}
