/*
 * Maps one data plan from JSON through Gson: identifiers, validity, cost, data amount, names and a
 * carrier identifier. It is Serializable for Java serialization and declares no serialVersionUID,
 * so changing the field list alters the derived one. Reference-typed fields become null when their
 * key is missing, while the primitive cost and dataValue fall back to 0.0.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlanDetail implements Serializable {
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("isActive")
    @Expose
    private Boolean isActive;
    /**
     * Boxed Integer, so an absent key gives null. A fractional JSON value such as 7.5 makes Gson
     * throw during parsing instead of rounding it.
     */
    @SerializedName("validityInDays")
    @Expose
    private Integer validityInDays;
    /**
     * A primitive double cannot be null, so a plan sent without "cost" reads as 0.0 and cannot be
     * told apart from a free plan.
     */
    @SerializedName("cost")
    @Expose
    private double cost;
    /**
     * Same primitive rule as cost: a missing "dataValue" reads as 0.0.
     */
    @SerializedName("dataValue")
    @Expose
    private double dataValue;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("dataPlanName")
    @Expose
    private String dataPlanName;
    @SerializedName("carrierID")
    @Expose
    private String carrierID;
    @SerializedName("__v")
    @Expose
    private Integer V;

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Integer getValidityInDays() {
        return validityInDays;
    }

    public void setValidityInDays(Integer validityInDays) {
        this.validityInDays = validityInDays;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getDataValue() {
        return dataValue;
    }

    public void setDataValue(double dataValue) {
        this.dataValue = dataValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataPlanName() {
        return dataPlanName;
    }

    public void setDataPlanName(String dataPlanName) {
        this.dataPlanName = dataPlanName;
    }

    public String getCarrierID() {
        return carrierID;
    }

    public void setCarrierID(String carrierID) {
        this.carrierID = carrierID;
    }

    public Integer getV() {
        return V;
    }

    public void setV(Integer V) {
        this.V = V;
    }
}
