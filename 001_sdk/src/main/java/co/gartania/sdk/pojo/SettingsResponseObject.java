/*
 * Maps a fuller settings JSON object through Gson. It repeats the carrier, billing-cycle,
 * stop-data and data-limit keys used by SettingsResponse and adds nested notification and
 * preference objects. It is a separate type, so a change to one class does not carry over to the
 * other. Boxed and nested fields become null when their keys are missing.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsResponseObject {

    /**
     * Parsed with the NotificationResponse mappings; null if the JSON has no "notification"
     * object.
     */
    @SerializedName("notification")
    @Expose
    private NotificationResponse notification;
    @SerializedName("carrier")
    @Expose
    private String carrier;
    @SerializedName("billing_cycle_day")
    @Expose
    private Integer billingCycleDay;
    @SerializedName("stop_data")
    @Expose
    private Boolean stopData;
    /**
     * A primitive long: it stays 0 when "data_limit" is missing, and parsing fails on a fractional
     * value.
     */
    @SerializedName("data_limit")
    @Expose
    private long dataLimit;

    /**
     * Parsed with the PreferenceDefaultObject mappings, whose inner keys are "data_limit" and
     * "time_limit".
     */
    @SerializedName("preferences")
    @Expose
    private PreferenceDefaultObject preferences;

    public PreferenceDefaultObject getPreferences() {
        return preferences;
    }

    public void setPreferences(PreferenceDefaultObject preferences) {
        this.preferences = preferences;
    }

    public NotificationResponse getNotification() {
        return notification;
    }

    public void setNotification(NotificationResponse notification) {
        this.notification = notification;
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

    public long getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

}
