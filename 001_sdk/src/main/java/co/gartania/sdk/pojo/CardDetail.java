package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The card a session was charged to, with the same keys as PaymentMethodResponse. Serializable,
 * because StopResponse and Charge hold it.
 */
public class CardDetail implements Serializable {

    /**
     * Only the last four digits are held; BillDialogAdapter prints them after "**** ".
     */
    @SerializedName("cardLast4")
    @Expose
    private String cardLast4;
    /**
     * May be null; the bill's card line then leaves the brand out.
     */
    @SerializedName("cardBrand")
    @Expose
    private String cardBrand;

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
}
