/*
 * Maps notification-preference JSON through Gson into Boolean switches and two nested objects,
 * "gartaNia" and "carrier". SettingsResponseObject holds an instance under its "notification" key.
 * Every field is a reference type, so any key missing from the JSON leaves its field null.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationResponse {
    @SerializedName("sound")
    @Expose
    private Boolean sound;
    @SerializedName("whenCardCharged")
    @Expose
    private Boolean whenCardCharged;
    @SerializedName("whenSessionEnds")
    @Expose
    private Boolean whenSessionEnds;
    /**
     * Gson matches "whenRefrralJoins" character for character. Changing the key's spelling stops
     * this field from being filled unless the JSON changes with it.
     */
    @SerializedName("whenRefrralJoins")
    @Expose
    private Boolean whenRefrralJoins;
    @SerializedName("forNewOffers")
    @Expose
    private Boolean forNewOffers;
    /**
     * Parsed with the mappings declared in GartaNiaResponse; null if the key is absent.
     */
    @SerializedName("gartaNia")
    @Expose
    private GartaNiaResponse gartaNia;
    /**
     * Nested object parsed by Gson into CarrierResponse; null when the JSON has no "carrier"
     * object.
     */
    @SerializedName("carrier")
    @Expose
    private CarrierResponse carrier;

    public Boolean getSound() {
        return sound;
    }

    public void setSound(Boolean sound) {
        this.sound = sound;
    }

    public Boolean getWhenCardCharged() {
        return whenCardCharged;
    }

    public void setWhenCardCharged(Boolean whenCardCharged) {
        this.whenCardCharged = whenCardCharged;
    }

    public Boolean getWhenSessionEnds() {
        return whenSessionEnds;
    }

    public void setWhenSessionEnds(Boolean whenSessionEnds) {
        this.whenSessionEnds = whenSessionEnds;
    }

    public Boolean getWhenRefrralJoins() {
        return whenRefrralJoins;
    }

    public void setWhenRefrralJoins(Boolean whenRefrralJoins) {
        this.whenRefrralJoins = whenRefrralJoins;
    }

    public Boolean getForNewOffers() {
        return forNewOffers;
    }

    public void setForNewOffers(Boolean forNewOffers) {
        this.forNewOffers = forNewOffers;
    }

    public GartaNiaResponse getGartaNia() {
        return gartaNia;
    }

    public void setGartaNia(GartaNiaResponse gartaNia) {
        this.gartaNia = gartaNia;
    }

    public CarrierResponse getCarrier() {
        return carrier;
    }

    public void setCarrier(CarrierResponse carrier) {
        this.carrier = carrier;
    }
}
