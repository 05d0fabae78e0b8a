/*
 * Holds a bought plan's charge as Gson reads it: each field is filled from the JSON key named in
 * its SerializedName annotation, so the server's "_id" lands in Id.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The charge of a bought data plan ("_charge" of Bought). Serializable, because Bought is.
 */
public class ActiveCharge implements Serializable {

    @SerializedName("_id")
    @Expose
    private String Id;
    /**
     * Boxed, so a missing amount stays null rather than reading as 0.
     */
    @SerializedName("amount")
    @Expose
    private Double amount;
    @SerializedName("status")
    @Expose
    private String status;

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
