/*
 * Runs a retry of the card load from the UI queue, switching the spinner on first so the
 * callback's setRefreshing(false) has something to clear.
 */
package co.gartania.sdk.ui.fragments;

class PaymentMethodsRetryRunnable implements Runnable {
    final PaymentMethodsRetryListener retryListener;

    PaymentMethodsRetryRunnable(PaymentMethodsRetryListener o) {
        retryListener = o;
    }

    @Override
    public void run() {
        retryListener.callback.fragment.mSwipeRefreshLayout.setRefreshing(true);
        retryListener.callback.fragment.getExistingCards();
    }
}
