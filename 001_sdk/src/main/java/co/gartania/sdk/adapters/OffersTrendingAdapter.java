/*
 * Shows recommendations as swipeable RecyclerView rows with the event name and unit price, using
 * the same offers_row layout as the popular list. The use action in a row's swipe menu converts
 * that recommendation into a new Offer with its id, name and price. It then stores the Offer as
 * the application's selected offer, pops the application's child fragment back stack immediately
 * and closes the menu.
 */
package co.gartania.sdk.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.pojo.Offer;
import co.gartania.sdk.pojo.Recommendation;
import co.gartania.sdk.ui.swipeview.RecyclerSwipeAdapter;
import co.gartania.sdk.ui.swipeview.SwipeLayout;

import java.util.ArrayList;

/**
 * An recycler view adapter to display the list of offers.
 * <p/>
 */
public class OffersTrendingAdapter extends RecyclerSwipeAdapter<OffersTrendingAdapter.SimpleViewHolder> {

    private static final String TAG = OffersTrendingAdapter.class.getSimpleName();
    private final FragmentActivity activity;
    /**
     * The caller's list, read by position and changed in place by removeItem.
     */
    private ArrayList<Recommendation> mDataset;

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        private final TextView offerName;
        private final TextView offerPrice;
        private final TextView offerCost;
        private final SwipeLayout swipeLayout;

        public SimpleViewHolder(View view) {
            super(view);
            offerName = (TextView) view.findViewById(R.id.textview_plan_name);
            offerPrice = (TextView) view.findViewById(R.id.textView_plan_validity);
            offerCost = (TextView) view.findViewById(R.id.textview_plan_cost);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_offers);
        }
    }

    public OffersTrendingAdapter(FragmentActivity activity, ArrayList<Recommendation> offers) {
        mDataset = offers;
        this.activity = activity;
        // offers must be non-null, because its toString is logged here.
        Log.d(TAG, mDataset.toString());
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offers_row, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.offerName.setText(mDataset.get(position).getEventName());
        holder.offerCost.setText("$" + mDataset.get(position).getUnitPrice());
        // The price reads "$" plus the unit price's string form, and the validity field is hidden
        // on every bind.
        holder.offerPrice.setVisibility(View.GONE);
        holder.swipeLayout.findViewById(R.id.tv_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the id, event name and unit price carry over from the Recommendation, read
                // at the position captured at bind time. Setting the selected offer before
                // popBackStackImmediate means it is in place once the pop, which runs before the
                // call returns, has finished.
                Offer offer = new Offer();
                offer.setId(mDataset.get(position).getId());
                offer.setEventName(mDataset.get(position).getEventName());
                offer.setUnitPrice(mDataset.get(position).getUnitPrice());
                ((GartaNiaApplication) activity.getApplication()).setSelectedOffer(offer);
                ((GartaNiaApplication) activity.getApplication()).getChildFragmentManager().popBackStackImmediate();
                holder.swipeLayout.close();
            }
        });
        // mItemManger is member in RecyclerSwipeAdapter Class
        mItemManger.bind(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Changes the shared list with no notification, so the caller must inform the RecyclerView; an
     * index outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int i) {
        mDataset.remove(i);
    }

    public Recommendation getItem(int i) {
        return mDataset.get(i);
    }

    /**
     * Same id for every row; it must match the SwipeLayout that SimpleViewHolder finds in
     * offers_row.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_offers;
    }
}
