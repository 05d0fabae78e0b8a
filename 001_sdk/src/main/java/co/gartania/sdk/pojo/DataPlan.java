/*
 * Describes one data plan parsed by Gson from JSON keys such as "_id", "dataPlanName", "dataValue"
 * and "cost", with plain accessors and no logic. The string fields start as empty strings and
 * dataValue and cost are primitives, so missing keys read as "" and 0.0 rather than null.
 * validityInDays, isActive and V are boxed and can be null. An unannotated boolean, active, sits
 * beside the JSON-mapped isActive and is reached only through isActive() and setActive().
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataPlan implements Serializable {

    /**
     * The "" initializer survives when Gson builds the object through the implicit no-arg
     * constructor and the key is absent. An explicit JSON null for the key still overwrites it
     * with null.
     */
    @SerializedName("_id")
    @Expose
    private String Id = "";
    @SerializedName("created_at")
    @Expose
    private String createdAt = "";
    @SerializedName("carrierID")
    @Expose
    private String carrierID = "";
    @SerializedName("dataPlanName")
    @Expose
    private String dataPlanName = "";
    @SerializedName("description")
    @Expose
    private String description = "";
    /**
     * Primitive, so an absent key leaves 0.0, and Gson skips a JSON null here instead of assigning
     * it. The same applies to cost.
     */
    @SerializedName("dataValue")
    @Expose
    private double dataValue;
    @SerializedName("cost")
    @Expose
    private double cost;
    /**
     * Boxed, so an absent "validityInDays" leaves null and unboxing it directly throws
     * NullPointerException.
     */
    @SerializedName("validityInDays")
    @Expose
    private Integer validityInDays;
    @SerializedName("isActive")
    @Expose
    private Boolean isActive;
    @SerializedName("__v")
    @Expose
    private Integer V;
    private boolean active;

    /**
     * Reads the local active flag, not the JSON-mapped isActive. Use getIsActive() for the parsed
     * value.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 
     * @return
     *     The Id
     */
    public String getId() {
        return Id;
    }

    /**
     * 
     * @param Id
     *     The _id
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     * 
     * @return
     *     The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * 
     * @param createdAt
     *     The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * 
     * @return
     *     The carrierID
     */
    public String getCarrierID() {
        return carrierID;
    }

    /**
     * 
     * @param carrierID
     *     The carrierID
     */
    public void setCarrierID(String carrierID) {
        this.carrierID = carrierID;
    }

    /**
     * 
     * @return
     *     The dataPlanName
     */
    public String getDataPlanName() {
        return dataPlanName;
    }

    /**
     * 
     * @param dataPlanName
     *     The dataPlanName
     */
    public void setDataPlanName(String dataPlanName) {
        this.dataPlanName = dataPlanName;
    }

    /**
     * 
     * @return
     *     The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * 
     * @param description
     *     The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @return
     *     The dataValue
     */
    public double getDataValue() {
        return dataValue;
    }

    /**
     * 
     * @param dataValue
     *     The dataValue
     */
    public void setDataValue(double dataValue) {
        this.dataValue = dataValue;
    }

    /**
     * 
     * @return
     *     The cost
     */
    public double getCost() {
        return cost;
    }

    /**
     * 
     * @param cost
     *     The cost
     */
    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * 
     * @return
     *     The validityInDays
     */
    public Integer getValidityInDays() {
        return validityInDays;
    }

    /**
     * 
     * @param validityInDays
     *     The validityInDays
     */
    public void setValidityInDays(Integer validityInDays) {
        this.validityInDays = validityInDays;
    }

    /**
     * 
     * @return
     *     The isActive
     */
    public Boolean getIsActive() {
        // Returns null when the JSON had no "isActive" key, so compare with Boolean.TRUE rather
        // than unboxing.
        return isActive;
    }

    /**
     * 
     * @param isActive
     *     The isActive
     */
    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * 
     * @return
     *     The V
     */
    public Integer getV() {
        return V;
    }

    /**
     * 
     * @param V
     *     The __v
     */
    public void setV(Integer V) {
        this.V = V;
    }

}
