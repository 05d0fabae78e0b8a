/*
 * Binds each StopResponse in the list to a recycled bill_row view, caching the row's child views
 * in a ViewHolder kept as the view's tag. Amounts come from the bill's first charge, with
 * top-level values overriding it, and null numbers count as zero. Two static fields of BillDialog
 * steer every row: dismiss, the single close button, is moved into whichever row is being bound,
 * and showBill decides whether that row's close container is visible. The submit listener is set
 * again on each bind, so it reports the rating, trimmed comment and id of the bill the row now
 * shows.
 */
package co.gartania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.R;
import co.gartania.sdk.pojo.CardDetail;
import co.gartania.sdk.pojo.Charge;
import co.gartania.sdk.pojo.StopResponse;
import co.gartania.sdk.ui.fragments.BillDialog;
import co.gartania.sdk.utils.UserInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adapts the bills of stopped sessions for BillDialog's list: data used, unit price, charges,
 * service charge, total and card, then a rating with a comment. Submitting hands the rating to the
 * application's OnSubmitRating (the open BillDialog) with the session id. A bill that was rated
 * already shows its rating and can't be rated again. The dialog's close button is placed under the
 * bill unless the bill must stay open until it is rated (BillDialog.showBill).
 */
public class BillDialogAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    ArrayList<StopResponse> bills;
    GartaNiaApplication gartaNiaApplication;
    View parentView;
    /**
     * "#.###" drops trailing zeros, so 1.5 shows as "1.5" and 2.0 as "2", while moneyFormat always
     * gives two decimals, so 3 shows as "3.00".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.###"); // up to 3 decimal places
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * Filled once per inflated row and stored as the view's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        public TextView tvDataUsed, tvUnitPrice, tvCharges, tvServiceCharge, tvTotal, tvCard;
        public LinearLayout llCard, llClose;
        public RatingBar rbRating;
        public EditText etComment;
        public Button bSubmit;
    }

    public BillDialogAdapter(Context mContext, ArrayList<StopResponse> bills,
                             GartaNiaApplication gartaNiaApplication, View parentView) {
        super();
        this.mContext = mContext;
        this.bills = bills;
        this.gartaNiaApplication = gartaNiaApplication;
        this.parentView = parentView;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return bills.size();
    }

    @Override
    public StopResponse getItem(int i) {
        return bills.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are stable only while the list is not reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // The row is reused, so a comment being typed survives a new layout pass.
        if (view == null) {
            view = inflater.inflate(R.layout.bill_row, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.tvDataUsed = (TextView) view.findViewById(R.id.bill_data_used);
            viewHolder.tvUnitPrice = (TextView) view.findViewById(R.id.bill_unit_price);
            viewHolder.tvCharges = (TextView) view.findViewById(R.id.bill_charges);
            viewHolder.tvServiceCharge = (TextView) view.findViewById(R.id.bill_service_charge);
            viewHolder.tvTotal = (TextView) view.findViewById(R.id.bill_total);
            viewHolder.tvCard = (TextView) view.findViewById(R.id.bill_card);
            viewHolder.llCard = (LinearLayout) view.findViewById(R.id.bill_card_row);
            viewHolder.llClose = (LinearLayout) view.findViewById(R.id.bill_close_container);
            viewHolder.rbRating = (RatingBar) view.findViewById(R.id.bill_rating);
            viewHolder.etComment = (EditText) view.findViewById(R.id.bill_comment);
            viewHolder.bSubmit = (Button) view.findViewById(R.id.bill_submit);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final StopResponse bill = getItem(i);
        // Null when the bill has no charge list or the list is empty; only the first charge is
        // ever read.
        Charge charge = bill.getCharges() != null && !bill.getCharges().isEmpty() ? bill.getCharges().get(0) : null;

        // As in DataMonitorService: the first charge gives the data cost and the service charge, a
        // top-level service charge overrides it, and without charges the session total is the cost.
        double dataCost = charge != null ? valueOf(charge.getAmount()) : valueOf(bill.getTotalSessionCost());
        // Example: a charge with amount 2.5 and service charge 0.3, plus a top-level service
        // charge of 0.5, gives dataCost 2.5 and serviceCharge 0.5, shown as "$ 2.50", "$ 0.50" and
        // a total of "$ 3.00".
        double serviceCharge = charge != null ? valueOf(charge.getServiceCharge()) : 0;
        if (bill.getServiceCharge() != null) {
            serviceCharge = bill.getServiceCharge();
        }

        // Divides by 1,048,576 bytes per MB, so 5,242,880 shows as "5 MB".
        viewHolder.tvDataUsed.setText(decimalFormat.format(bill.getTotalDataConsumed() / (1024 * 1024)) + " MB");
        viewHolder.tvUnitPrice.setText("$ " + decimalFormat.format(bill.getUnitPrice()) + "/MB");
        viewHolder.tvCharges.setText("$ " + moneyFormat.format(dataCost));
        viewHolder.tvServiceCharge.setText("$ " + moneyFormat.format(serviceCharge));
        viewHolder.tvTotal.setText("$ " + moneyFormat.format(dataCost + serviceCharge));

        // The bill's own card wins over the first charge's card; with neither, the card row is
        // hidden.
        CardDetail card = bill.getCardDetail() != null ? bill.getCardDetail() : (charge != null ? charge.getCardDetail() : null);
        if (card != null) {
            // A null brand leaves just the mask, e.g. "**** 4242".
            viewHolder.tvCard.setText((card.getCardBrand() != null ? card.getCardBrand() + " " : "") + "**** " + card.getCardLast4());
            viewHolder.llCard.setVisibility(View.VISIBLE);
        } else {
            viewHolder.llCard.setVisibility(View.GONE);
        }

        // A rated bill becomes read-only: the stars turn into an indicator, the comment is
        // disabled and submit is hidden.
        if (bill.getRating() != null) {
            viewHolder.rbRating.setRating(bill.getRating().getRating() != null ? bill.getRating().getRating().floatValue() : 0);
            viewHolder.rbRating.setIsIndicator(true);
            viewHolder.etComment.setText(bill.getRating().getComment());
            viewHolder.etComment.setEnabled(false);
            viewHolder.bSubmit.setVisibility(View.GONE);
        } else {
            // A recycled row that last showed a rated bill still holds that bill's stars and
            // comment, so they are cleared only in that case; an unrated row keeps what the user
            // has typed.
            if (viewHolder.rbRating.isIndicator()) {
                viewHolder.rbRating.setRating(0);
                viewHolder.etComment.setText("");
            }
            viewHolder.rbRating.setIsIndicator(false);
            viewHolder.etComment.setEnabled(true);
            viewHolder.bSubmit.setVisibility(View.VISIBLE);
            viewHolder.bSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInterface.hideKeyboard(mContext, viewHolder.etComment);
                    // With no OnSubmitRating registered, a click only hides the keyboard and the
                    // rating is dropped.
                    if (gartaNiaApplication.getOnSubmitRating() != null) {
                        gartaNiaApplication.getOnSubmitRating().onSubmit(viewHolder.rbRating.getRating(),
                                viewHolder.etComment.getText().toString().trim(), bill.getId());
                    }
                }
            });
        }

        // BillDialog makes the close button; it is shown here only when the bill may be closed.
        Button close = BillDialog.dismiss;
        // One close button exists for the whole dialog, so it is pulled from its previous row
        // before being added here, since Android refuses to add a view that still has a parent.
        if (close != null && close.getParent() != viewHolder.llClose) {
            ViewParent parent = close.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(close);
            }
            close.setText("Close");
            viewHolder.llClose.addView(close, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // While BillDialog.showBill is true the close container is hidden, so the bill cannot be
        // closed from this row.
        viewHolder.llClose.setVisibility(BillDialog.showBill ? View.GONE : View.VISIBLE);

        return view;
    }

    /**
     * Treats a missing number as zero so the totals above never unbox a null.
     */
    private static double valueOf(Double value) {
        return value != null ? value : 0;
    }
}
