package co.gartania.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "offers" part of the me/status reply: the popular offers and the recommended (trending) ones.
 * Serializable, so it can be handed to the offers screen in a Bundle. Both lists start out empty, so
 * a missing key gives an empty list.
 */
public class Offers implements Serializable {

    @SerializedName("offers")
    @Expose
    private List<Offer> offers = new ArrayList<Offer>();
    @SerializedName("recommendation")
    @Expose
    private List<Recommendation> recommendation = new ArrayList<Recommendation>();

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public List<Recommendation> getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(List<Recommendation> recommendation) {
        this.recommendation = recommendation;
    }
}
