/*
 * Handles the RETRY action of the card-load error snackbar. The HTTP status saved from the failed
 * call decides between a fresh load and leaving the screen.
 */
package co.gartania.sdk.ui.fragments;

import android.view.View;

import co.gartania.sdk.R;
import co.gartania.sdk.GartaNiaApplication;
import co.gartania.sdk.utils.ServerError;

class PaymentMethodsRetryListener implements View.OnClickListener {
    final PaymentMethodsCallback callback;
    final ServerError error;

    PaymentMethodsRetryListener(PaymentMethodsCallback o, ServerError e) {
        callback = o;
        error = e;
    }

    @Override
    public void onClick(View v) {
        // Unauthorized: go back to the splash screen instead of retrying
        if(error.getResponseCode()==401){
            ((GartaNiaApplication)callback.fragment.getActivity().getApplication()).getChildFragmentManager().beginTransaction().replace(R.id.gartania_main_container,Splash.getInstance(2)).commit();
        }
        else{
            // Any other status retries by posting a runnable that turns the spinner on and reloads
            // the cards.
            callback.fragment.mSwipeRefreshLayout.post(new PaymentMethodsRetryRunnable(PaymentMethodsRetryListener.this));
        }
    }
}
