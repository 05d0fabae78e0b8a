/*
 * Routes the result of the card-list request. A body with no error goes to the fragment for
 * parsing. An error raises a snackbar whose RETRY action carries that error.
 */
package co.gartania.sdk.ui.fragments;

import co.gartania.sdk.network.CallBackListener;
import co.gartania.sdk.utils.ServerError;
import co.gartania.sdk.utils.UserInterface;

class PaymentMethodsCallback implements CallBackListener {
    final PaymentMethodsFragment fragment;

    PaymentMethodsCallback(PaymentMethodsFragment o) {
        fragment = o;
    }

    @Override
    public void callback(final String response, final ServerError error) {
        if (error == null && response != null) {
            fragment.handlePaymentMethodResponse(response);
        } else if (error != null) {
            UserInterface.showSnack(error.getResponseMessage(), true, fragment.getView(), "RETRY", new PaymentMethodsRetryListener(PaymentMethodsCallback.this, error));
        }
        // Runs in every branch, including a null response with no error, so the spinner started
        // before the request is stopped.
        fragment.mSwipeRefreshLayout.setRefreshing(false);
    }
}
