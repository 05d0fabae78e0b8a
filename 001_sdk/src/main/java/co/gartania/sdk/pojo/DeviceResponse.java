/*
 * Holds one device-status JSON object as Gson maps it. Each field is tied to a JSON key by
 * @SerializedName, and @Expose keeps it when the Gson instance is built to handle only exposed
 * fields. Callers read the parsed values through the getters, and the settings block is parsed
 * into its own nested object.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceResponse {

    /**
     * Boxed types such as Integer and Boolean stay null when the key is missing from the JSON, so
     * check for null before unboxing one in arithmetic or an if condition.
     */
    @SerializedName("deviceStatus")
    @Expose
    private Integer deviceStatus;
    @SerializedName("isRegistered")
    @Expose
    private Boolean isRegistered;

    @SerializedName("isLinked")
    @Expose
    private Boolean isLinked;

    @SerializedName("isChargeable")
    @Expose
    private Boolean isChargeable;

    @SerializedName("isPayable")
    @Expose
    private Boolean isPayable;

    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Parsed recursively with the mappings declared in SettingsResponse. It is null when the
     * response has no "settings" key.
     */
    @SerializedName("settings")
    @Expose
    private SettingsResponse settings;
    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("registeredNumber")
    @Expose
    private String registeredNumber;

    public Integer getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(Integer deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    /**
     * Returns the wrapper exactly as parsed. Null means no value was sent, not false, so
     * Boolean.TRUE.equals(getIsRegistered()) is the null-tolerant test.
     */
    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public Boolean getIsLinked() {
        return isLinked;
    }

    public void setIsLinked(Boolean isLinked) {
        this.isLinked = isLinked;
    }

    public Boolean getIsChargeable() {
        return isChargeable;
    }

    public void setIsChargeable(Boolean isChargeable) {
        this.isChargeable = isChargeable;
    }

    public Boolean getIsPayable() {
        return isPayable;
    }

    public void setIsPayable(Boolean isPayable) {
        this.isPayable = isPayable;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SettingsResponse getSettings() {
        return settings;
    }

    public void setSettings(SettingsResponse settings) {
        this.settings = settings;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegisteredNumber() {
        return registeredNumber;
    }

    public void setRegisteredNumber(String registeredNumber) {
        this.registeredNumber = registeredNumber;
    }
}
