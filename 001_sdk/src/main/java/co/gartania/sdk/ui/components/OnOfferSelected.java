package co.gartania.sdk.ui.components;

import co.gartania.sdk.pojo.Offer;

/**
 * Listener to know that offer is selected
 */
public interface OnOfferSelected {
    /**
     * Called with the offer the user picked.
     */
    public void offerSelected(Offer offer);
}
