/*
 * Opens a confirmation dialog when the user taps a card that is not yet the default. Tapping the
 * current default does nothing.
 */
package co.gartania.sdk.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

import co.gartania.sdk.utils.UserInterface;

class PaymentMethodsItemClickListener implements AdapterView.OnItemClickListener {
    final PaymentMethodsFragment fragment;
    PaymentMethodsItemClickListener(PaymentMethodsFragment o) {
        fragment = o;
    }
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // position indexes the shared array directly, so this needs a completed load and list rows
        // that match the array one to one.
        if(!PaymentMethods.Singleton.paymentResponseObject[position].getDefault()) {
            UserInterface.showOkCancelAlert(fragment.getActivity(),"Confirm", "Do you want make this card default for payment?", new PaymentMethodsCardDefaultDialogListener(
                    PaymentMethodsItemClickListener.this, position));
        }
    }
}
