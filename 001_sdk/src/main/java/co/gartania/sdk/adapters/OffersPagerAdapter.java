/*
 * Supplies the offer pages to a ViewPager. With count 2, page 0 is the trending fragment built
 * from recommendations and page 1 is the popular fragment built from offers. Any other count or
 * position yields a null fragment.
 */
package co.gartania.sdk.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.gartania.sdk.pojo.Offer;
import co.gartania.sdk.pojo.Recommendation;
import co.gartania.sdk.ui.fragments.OffersContainer;

import java.util.ArrayList;

/**
 * An PagerAdapter implementation to display between two offer pages.
 * <p/>
 */
public class OffersPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count reported to the pager; only 2 produces fragments and the TRENDING title.
     */
    private final int count;
    private final ArrayList<Offer> offers;
    private final ArrayList<Recommendation> recommendations;

    public OffersPagerAdapter(FragmentManager fm, int count, ArrayList<Offer> offers, ArrayList<Recommendation> recommendations) {
        super(fm);
        this.count = count;
        this.offers = offers;
        this.recommendations = recommendations;
    }

    @Override
    public Fragment getItem(int position) {
        // The lists go into the Bundle as Serializable under the keys Recommendations and Offers
        // for the OffersContainer factories.
        if (count == 2 && position == 0) {
            Bundle args = new Bundle();
            args.putSerializable("Recommendations", recommendations);
            return OffersContainer.getTrending(args);
        } else if (count == 2 && position == 1) {
            Bundle args = new Bundle();
            args.putSerializable("Offers", offers);
            return OffersContainer.getPopular(args);
        }
        return null;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0 && count == 2)
            return "TRENDING";
        else if (position == 1 && count == 2)
            return "POPULAR";
        // Every case except page 0 with count 2 falls through to POPULAR, so count 1 titles its
        // single page POPULAR.
        return "POPULAR";
    }
}
