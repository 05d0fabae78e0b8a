/*
 * Maps a single stored payment card from JSON through Gson: its identifier, last four digits,
 * brand, funding type, country and a default marker. Every field is a reference type and stays
 * null when its key is missing.
 */
package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentMethodResponse {
    @SerializedName("cardStripeID")
    @Expose
    private String cardStripeID;
    /**
     * Stored as a String so leading zeros survive. For example, "0042" would become 42 if held as
     * a number.
     */
    @SerializedName("cardLast4")
    @Expose
    private String cardLast4;
    @SerializedName("cardBrand")
    @Expose
    private String cardBrand;
    @SerializedName("cardFunding")
    @Expose
    private String cardFunding;
    @SerializedName("cardCountry")
    @Expose
    private String cardCountry;
    @SerializedName("default")
    @Expose
    private Boolean _default;

    public String getCardStripeID() {
        return cardStripeID;
    }

    public void setCardStripeID(String cardStripeID) {
        this.cardStripeID = cardStripeID;
    }

    public String getCardLast4() {
        return cardLast4;
    }

    public void setCardLast4(String cardLast4) {
        this.cardLast4 = cardLast4;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getCardFunding() {
        return cardFunding;
    }

    public void setCardFunding(String cardFunding) {
        this.cardFunding = cardFunding;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    /**
     * The Boolean may be null when the server omits the key, so treat null as unknown rather than
     * false unless the caller decides otherwise.
     */
    public Boolean getDefault() {
        return _default;
    }

    public void setDefault(Boolean _default) {
        this._default = _default;
    }
}
