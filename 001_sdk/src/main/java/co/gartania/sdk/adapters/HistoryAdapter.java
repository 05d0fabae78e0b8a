/*
 * Shows past data sessions as swipeable RecyclerView rows, each with megabytes used against the
 * session's limit, its price, its start date and how long ago it started. Tapping a row's surface
 * copies that session into a StopResponse and opens BillDialog with it. Tapping the start action
 * in the swipe menu turns the session's limit and unit price into a new Session, moves the
 * application's pager to index 2 and hands the Session to the application's start-again listener.
 * Rows read the mDataset array by position, and removeItem swaps in a shorter array.
 */
package co.gartania.sdk.adapters;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.pojo.HistoryResponse;
import co.gartania.sdk.pojo.Session;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.ui.fragments.BillDialog;
import co.gartania.sdk.ui.swipeview.RecyclerSwipeAdapter;
import co.gartania.sdk.ui.swipeview.SwipeLayout;
import co.gartania.sdk.utils.UserInterface;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter class to display the history.
 * <p/>
 */
public class HistoryAdapter extends RecyclerSwipeAdapter<HistoryAdapter.SimpleViewHolder> {

    private static final String TAG = HistoryAdapter.class.getSimpleName();

    /**
     * Pattern #.### prints at most three decimals and drops trailing zeros, so 1.5 prints as 1.5
     * and 2.0 as 2.
     */
    private final DecimalFormat decimalFormat;

    /**
     * Used only to reach the Application object, which must be a GartaNiaApplication for the casts
     * in the click handlers to succeed.
     */
    private final FragmentActivity activity;

    /**
     * removeItem replaces this array rather than editing it; getItemCount and getItem read
     * whichever array is current.
     */
    private HistoryResponse[] mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;

        public ViewHolder(TextView v) {
            super(v);
            mTextView = v;
        }
    }

    public HistoryAdapter(FragmentActivity activity, HistoryResponse[] historyResponses) {
        mDataset = historyResponses;
        decimalFormat = new DecimalFormat("#.###");
        this.activity = activity;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_item_row, parent, false);
        return new SimpleViewHolder(v);
    }

    /**
     * Copies the array into a list, drops the entry at positon and copies the rest into a new
     * array one shorter. The int argument selects List.remove(int index), not remove(Object). An
     * out-of-range index throws IndexOutOfBoundsException, and an empty dataset throws
     * NegativeArraySizeException when the new array is sized. notifyDataSetChanged then rebinds
     * every row.
     */
    public void removeItem(int positon) {
        HistoryResponse[] modifiedArray = new HistoryResponse[mDataset.length - 1];
        List<HistoryResponse> modified = new ArrayList<>();
        modified.addAll(Arrays.asList(mDataset));
        modified.remove(positon);
        modified.toArray(modifiedArray);
        mDataset = modifiedArray;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Bytes become megabytes by dividing by 1024 * 1024 = 1048576 after the cast to double, so
        // 1572864 bytes consumed prints as 1.5. The limit skips decimalFormat and is joined as a
        // raw double, so 104857600 prints as 100.0.
        holder.mbsPurchased.setText(
                decimalFormat.format(
                        (double) mDataset[position].getTotalDataConsumed() / (1024 * 1024))
                        + " MBs purchased of "
                        + (double) mDataset[position].getDataLimit() / (1024 * 1024) + " MBs"
        );
        // When charges exist, only the first is shown, as its amount plus its service charge: 2.5
        // + 0.25 prints as $ 2.75. With no charges the session's total cost is shown instead.
        if (!mDataset[position].getCharges().isEmpty()) {
            holder.price
                    .setText("$ " + decimalFormat
                            .format(mDataset[position].getCharges().get(0).getAmount().doubleValue() +
                                    mDataset[position].getCharges().get(0).getServiceCharge().doubleValue()));
        } else {
            holder.price.setText("$ " + decimalFormat.format(mDataset[position].getTotalSessionCost()));
        }
        holder.date.setText(UserInterface.parseDateWithYear(mDataset[position].getStartedAt()));
        // getTime returns an empty string when the start time does not parse, which leaves just "
        // ago".
        holder.days.setText(getTime(mDataset[position].getStartedAt()) + " ago");
        // Reads mDataset at the position captured when this row was bound, and passes the copy to
        // BillDialog under the key stopResponse through the application's child fragment manager.
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StopResponse stopResponse = new StopResponse();
                stopResponse.setId(mDataset[position].getId());
                stopResponse.setCharges(mDataset[position].getCharges());
                stopResponse.setUnitPrice(mDataset[position].getUnitPrice());
                stopResponse.setTotalDataConsumed(mDataset[position].getTotalDataConsumed());
                stopResponse.setTotalSessionCost(mDataset[position].getTotalSessionCost());
                stopResponse.setStartedAt(mDataset[position].getStartedAt());
                stopResponse.setStoppedAt(mDataset[position].getStoppedAt());
                stopResponse.setRating(mDataset[position].getRating());
                BillDialog dialogFragment = new BillDialog();
                Bundle b = new Bundle();
                b.putSerializable("stopResponse", stopResponse);
                dialogFragment.setArguments(b);
                dialogFragment.show(((GartaNiaApplication) activity.getApplication()).getChildFragmentManager(), "Bill Fragment");
            }
        });
        holder.swipeLayout.findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = new Session();
                session.setMaxDataLimit((double) mDataset[position].getDataLimit() / (1024 * 1024));
                session.setCostPerMb(mDataset[position].getUnitPrice());
                // Both the pager switch and the listener call need getUIPager to be non-null, and
                // the listener is called only when it is set as well. The swipe menu closes in
                // every case.
                if (((GartaNiaApplication) activity.getApplication()).getUIPager() != null) {
                    ((GartaNiaApplication) activity.getApplication()).getUIPager().setCurrentItem(2, true);
                    if (((GartaNiaApplication) activity.getApplication()).getHistoryStartAgin() != null) {
                        ((GartaNiaApplication) activity.getApplication()).getHistoryStartAgin().onStart(session);
                    }
                }
                holder.swipeLayout.close();
            }
        });
        // mItemManger is member in RecyclerSwipeAdapter Class
        mItemManger.bind(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    public HistoryResponse getItem(int position) {
        return mDataset[position];
    }

    /**
     * Looks up the row's views once per inflated layout, so binding only sets their content.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        private final TextView mbsPurchased;
        private final TextView days;
        private final TextView date;
        private final TextView price;
        private final CardView cardView;
        private final SwipeLayout swipeLayout;

        public SimpleViewHolder(View view) {
            super(view);
            mbsPurchased = (TextView) view.findViewById(R.id.textview_mbs_purchased);
            days = (TextView) view.findViewById(R.id.textView_days);
            date = (TextView) view.findViewById(R.id.textView_date);
            price = (TextView) view.findViewById(R.id.textView_price);
            cardView = (CardView) view.findViewById(R.id.card_view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_history);
        }
    }

    /**
     * Every row uses the same id, which must name the SwipeLayout in history_item_row that
     * SimpleViewHolder also finds.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_history;
    }

    /**
     * Parses timestamps shaped yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. The Z is matched as a literal, so the
     * formatter's zone is set to UTC to read the time as UTC. Switching the calendar to the
     * default zone keeps the same instant, so the millis passed to convertToHumanReadable equal
     * the parsed date's. A ParseException is printed and yields an empty string.
     */
    private String getTime(String started) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = simpleDateFormat.parse(started);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.setTimeZone(TimeZone.getDefault());
            return UserInterface.convertToHumanReadable(c.getTimeInMillis());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
