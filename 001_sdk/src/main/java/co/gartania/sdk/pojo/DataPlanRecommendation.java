package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Same JSON keys as DataPlan, but with wrapper types and no defaults, so every field may be null.
 */
public class DataPlanRecommendation implements Serializable {

    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("carrierID")
    @Expose
    private String carrierID;
    @SerializedName("dataPlanName")
    @Expose
    private String dataPlanName;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("dataValue")
    @Expose
    private Double dataValue;
    @SerializedName("cost")
    @Expose
    private Double cost;
    @SerializedName("validityInDays")
    @Expose
    private Integer validityInDays;
    @SerializedName("isActive")
    @Expose
    private Boolean isActive;
    @SerializedName("__v")
    @Expose
    private Integer V;

    /**
     * @return The Id
     */
    public String getId() {
        return Id;
    }

    /**
     * @param Id The _id
     */
    public void setId(String Id) {
        this.Id = Id;
    }

    /**
     * @return The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The carrierID
     */
    public String getCarrierID() {
        return carrierID;
    }

    /**
     * @param carrierID The carrierID
     */
    public void setCarrierID(String carrierID) {
        this.carrierID = carrierID;
    }

    /**
     * @return The dataPlanName
     */
    public String getDataPlanName() {
        return dataPlanName;
    }

    /**
     * @param dataPlanName The dataPlanName
     */
    public void setDataPlanName(String dataPlanName) {
        this.dataPlanName = dataPlanName;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return The dataValue
     */
    public double getDataValue() {
        return dataValue == null ? 0 : dataValue;
    }

    /**
     * @param dataValue The dataValue
     */
    public void setDataValue(double dataValue) {
        this.dataValue = dataValue;
    }

    /**
     * @return The cost
     */
    public double getCost() {
        return cost == null ? 0 : cost;
    }

    /**
     * @param cost The cost
     */
    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * @return The validityInDays
     */
    public Integer getValidityInDays() {
        return validityInDays;
    }

    /**
     * @param validityInDays The validityInDays
     */
    public void setValidityInDays(Integer validityInDays) {
        this.validityInDays = validityInDays;
    }

    /**
     * @return The isActive
     */
    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * @param isActive The isActive
     */
    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * @return The V
     */
    public Integer getV() {
        return V;
    }

    /**
     * @param V The __v
     */
    public void setV(Integer V) {
        this.V = V;
    }

}
