/*
 * Turns the spinner on and sends the default-card request for the card at the stored position.
 */
package co.gartania.sdk.ui.fragments;

class PaymentMethodsCardDefaultRunnable implements Runnable {
    final PaymentMethodsCardDefaultDialogListener dialogListener;

    PaymentMethodsCardDefaultRunnable(PaymentMethodsCardDefaultDialogListener o) {
        dialogListener = o;
    }

    @Override
    public void run() {
        dialogListener.listener.fragment.mSwipeRefreshLayout.setRefreshing(true);
        // The card is looked up in the shared array when this runs, so the position indexes
        // whatever list was loaded last.
        dialogListener.listener.fragment.setDefaultCard(PaymentMethods.Singleton.paymentResponseObject[dialogListener.pos].getCardStripeID());
    }
}
