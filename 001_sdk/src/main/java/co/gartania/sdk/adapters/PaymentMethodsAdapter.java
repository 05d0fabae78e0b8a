/*
 * Feeds an array of payment-method responses into an Android list, one row per entry. Each getView
 * call inflates a fresh payment_method_row, writes the card's last four digits into it, and shows
 * the selection icon only for the entry whose getDefault() is true. Positions double as item ids,
 * and the array length fixes the row count.
 */
package co.gartania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.pojo.PaymentMethodResponse;

public class PaymentMethodsAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    /**
     * Held by reference from the constructor and must be non-null, because getCount reads its
     * length directly.
     */
    PaymentMethodResponse[] permissionList;
    class ViewHolder {
        public TextView tvCardNo;
        public ImageView tvSelected;
    }


    public PaymentMethodsAdapter(Context mContext, PaymentMethodResponse[] permissionList) {
        super();
        this.mContext = mContext;
        this.permissionList = permissionList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return permissionList.length;
    }

    public PaymentMethodResponse getItem(int i) {
        return permissionList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // Rows are never reused. A new holder and a new row are made on every call, so the icon
        // keeps the layout's own visibility unless this entry is the default.
        final ViewHolder viewHolder = new ViewHolder();
        view = inflater.inflate(R.layout.payment_method_row, viewGroup, false);

        viewHolder.tvCardNo = (TextView) view.findViewById(R.id.tv_card_no);
        viewHolder.tvSelected = (ImageView) view.findViewById(R.id.iv_selected);
       
        viewHolder.tvCardNo.setText(getItem(i).getCardLast4());
        if(getItem(i).getDefault())
            viewHolder.tvSelected.setVisibility(View.VISIBLE);

        return view;
    }
}
