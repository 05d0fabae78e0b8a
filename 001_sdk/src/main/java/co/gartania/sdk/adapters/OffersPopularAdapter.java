/*
 * Shows offers as swipeable RecyclerView rows with the event name and unit price. The use action
 * in a row's swipe menu copies that offer's id, name and price into a new Offer, stores it as the
 * application's selected offer, pops the application's child fragment back stack at once and
 * closes the menu. The adapter works on the caller's list directly.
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
import co.gartania.sdk.ui.swipeview.RecyclerSwipeAdapter;
import co.gartania.sdk.ui.swipeview.SwipeLayout;

import java.util.ArrayList;

/**
 * An recycler view adapter to display the list of offers.
 * <p/>
 */
public class OffersPopularAdapter extends RecyclerSwipeAdapter<OffersPopularAdapter.SimpleViewHolder> {

    private static final String TAG = OffersPopularAdapter.class.getSimpleName();
    /**
     * Shared with the caller; removeItem changes it in place.
     */
    private ArrayList<Offer> mDataset;

    private final FragmentActivity activity;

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

    public OffersPopularAdapter(FragmentActivity activity, ArrayList<Offer> offers) {
        mDataset = offers;
        this.activity = activity;
        // offers must be non-null, because its size is read here for the debug log.
        Log.d(TAG, mDataset.size() + "");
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
        // The price reads "$" followed by the unit price's string form, and the validity view of
        // offers_row is hidden on every bind.
        holder.offerCost.setText("$" + mDataset.get(position).getUnitPrice());
        holder.offerPrice.setVisibility(View.GONE);
        // Uses the position captured at bind time. The offer is stored before the back stack is
        // popped, and popBackStackImmediate completes the pop before returning, so the selection
        // is already set when the pop finishes.
        holder.swipeLayout.findViewById(R.id.tv_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    public Offer getItem(int i) {
        return mDataset.get(i);
    }

    /**
     * Removes in place without notifying, so the caller must tell the RecyclerView about the
     * removal; an out-of-range index throws IndexOutOfBoundsException.
     */
    public void removeItem(int i) {
        mDataset.remove(i);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_offers;
    }
}
