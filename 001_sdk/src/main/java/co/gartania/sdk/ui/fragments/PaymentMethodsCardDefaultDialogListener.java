/*
 * Handles the confirm button of the make-default dialog by posting the default-card update onto
 * the swipe layout's queue, keeping the row position picked in the click listener.
 */
package co.gartania.sdk.ui.fragments;

import android.content.DialogInterface;

class PaymentMethodsCardDefaultDialogListener implements DialogInterface.OnClickListener  {
    final PaymentMethodsItemClickListener listener;
    final int pos;

    PaymentMethodsCardDefaultDialogListener(PaymentMethodsItemClickListener o, int i) {
        listener = o;
        pos = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.fragment.mSwipeRefreshLayout.post(new PaymentMethodsCardDefaultRunnable(
                PaymentMethodsCardDefaultDialogListener.this));
    }

}
