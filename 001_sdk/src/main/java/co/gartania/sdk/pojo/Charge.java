package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of a payment charge. Several keys whose shape is not fixed are typed Object, so Gson
 * fills them with whatever JSON structure arrives, or null.
 */
public class Charge implements Serializable {

    @SerializedName("cardDetail")
    @Expose
    private CardDetail cardDetail;
    @SerializedName("__v")
    @Expose
    private Integer V;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("sourceID")
    @Expose
    private String sourceID;
    @SerializedName("refund_url")
    @Expose
    private String refundUrl;
    @SerializedName("refunded")
    @Expose
    private Boolean refunded;
    /**
     * receiptNumber, receiptEmail and dispute are Object. The caller must check the runtime type
     * before casting, because Gson may produce a String, a Double, a map or a list.
     */
    @SerializedName("receipt_number")
    @Expose
    private Object receiptNumber;
    @SerializedName("receipt_email")
    @Expose
    private Object receiptEmail;
    /**
     * isPaid is a String while refunded and captured are Boolean. Compare isPaid as text and do
     * not treat it as a boolean.
     */
    @SerializedName("isPaid")
    @Expose
    private String isPaid;
    @SerializedName("dispute")
    @Expose
    private Object dispute;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("customerID")
    @Expose
    private String customerID;
    @SerializedName("currency")
    @Expose
    private String currency;
    @SerializedName("captured")
    @Expose
    private Boolean captured;
    /**
     * totalAmount, serviceCharge and amount are Double. They may be null, and they are subject to
     * floating-point rounding when summed.
     */
    @SerializedName("total_amount")
    @Expose
    private Double totalAmount;
    @SerializedName("serviceCharge")
    @Expose
    private Double serviceCharge;
    @SerializedName("amount")
    @Expose
    private Double amount;
    @SerializedName("object")
    @Expose
    private String object;
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("adminID")
    @Expose
    private String adminID;
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("chargeAt")
    @Expose
    private String chargeAt;
    /**
     * transactionTypeID is the only field here without Javadoc, but it is still mapped and exposed
     * like the others.
     */
    @SerializedName("transactionTypeID")
    @Expose
    private String transactionTypeID;

    public String getTransactionTypeID() {
        return transactionTypeID;
    }

    public void setTransactionTypeID(String transactionTypeID) {
        this.transactionTypeID = transactionTypeID;
    }

    /**
     * 
     * @return
     *     The cardDetail
     */
    public CardDetail getCardDetail() {
        return cardDetail;
    }

    /**
     * 
     * @param cardDetail
     *     The cardDetail
     */
    public void setCardDetail(CardDetail cardDetail) {
        this.cardDetail = cardDetail;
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

    /**
     * 
     * @return
     *     The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * 
     * @param status
     *     The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 
     * @return
     *     The sourceID
     */
    public String getSourceID() {
        return sourceID;
    }

    /**
     * 
     * @param sourceID
     *     The sourceID
     */
    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    /**
     * 
     * @return
     *     The refundUrl
     */
    public String getRefundUrl() {
        return refundUrl;
    }

    /**
     * 
     * @param refundUrl
     *     The refund_url
     */
    public void setRefundUrl(String refundUrl) {
        this.refundUrl = refundUrl;
    }

    /**
     * 
     * @return
     *     The refunded
     */
    public Boolean getRefunded() {
        return refunded;
    }

    /**
     * 
     * @param refunded
     *     The refunded
     */
    public void setRefunded(Boolean refunded) {
        this.refunded = refunded;
    }

    /**
     * 
     * @return
     *     The receiptNumber
     */
    public Object getReceiptNumber() {
        return receiptNumber;
    }

    /**
     * 
     * @param receiptNumber
     *     The receipt_number
     */
    public void setReceiptNumber(Object receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    /**
     * 
     * @return
     *     The receiptEmail
     */
    public Object getReceiptEmail() {
        return receiptEmail;
    }

    /**
     * 
     * @param receiptEmail
     *     The receipt_email
     */
    public void setReceiptEmail(Object receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    /**
     * 
     * @return
     *     The isPaid
     */
    public String getIsPaid() {
        return isPaid;
    }

    /**
     * 
     * @param isPaid
     *     The isPaid
     */
    public void setIsPaid(String isPaid) {
        this.isPaid = isPaid;
    }

    /**
     * 
     * @return
     *     The dispute
     */
    public Object getDispute() {
        return dispute;
    }

    /**
     * 
     * @param dispute
     *     The dispute
     */
    public void setDispute(Object dispute) {
        this.dispute = dispute;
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
     *     The customerID
     */
    public String getCustomerID() {
        return customerID;
    }

    /**
     * 
     * @param customerID
     *     The customerID
     */
    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    /**
     * 
     * @return
     *     The currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 
     * @param currency
     *     The currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * 
     * @return
     *     The captured
     */
    public Boolean getCaptured() {
        return captured;
    }

    /**
     * 
     * @param captured
     *     The captured
     */
    public void setCaptured(Boolean captured) {
        this.captured = captured;
    }

    /**
     * 
     * @return
     *     The totalAmount
     */
    public Double getTotalAmount() {
        return totalAmount;
    }

    /**
     * 
     * @param totalAmount
     *     The total_amount
     */
    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * 
     * @return
     *     The serviceCharge
     */
    public Double getServiceCharge() {
        return serviceCharge;
    }

    /**
     * 
     * @param serviceCharge
     *     The serviceCharge
     */
    public void setServiceCharge(Double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    /**
     * 
     * @return
     *     The amount
     */
    public Double getAmount() {
        return amount;
    }

    /**
     * 
     * @param amount
     *     The amount
     */
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * 
     * @return
     *     The object
     */
    public String getObject() {
        return object;
    }

    /**
     * 
     * @param object
     *     The object
     */
    public void setObject(String object) {
        this.object = object;
    }

    /**
     * 
     * @return
     *     The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * 
     * @param updatedAt
     *     The updatedAt
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * 
     * @return
     *     The adminID
     */
    public String getAdminID() {
        return adminID;
    }

    /**
     * 
     * @param adminID
     *     The adminID
     */
    public void setAdminID(String adminID) {
        this.adminID = adminID;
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
     *     The chargeAt
     */
    public String getChargeAt() {
        return chargeAt;
    }

    /**
     * 
     * @param chargeAt
     *     The chargeAt
     */
    public void setChargeAt(String chargeAt) {
        this.chargeAt = chargeAt;
    }

}
