/*
 * Closes the privacy policy screen in two steps. It pops the back stack through the fragment's own
 * manager, then removes the shared PrivacyPolicy instance through the application's child fragment
 * manager, reached by casting the view's application context.
 */
package co.gartania.sdk.ui.fragments;

import android.view.View;

import co.gartania.sdk.GartaNiaApplication;

class PrivacyPolicyBackListener implements View.OnClickListener {
    final PrivacyPolicyFragment fragment;

    PrivacyPolicyBackListener(PrivacyPolicyFragment o) {
        fragment = o;
    }

    @Override
    public void onClick(View v) {
        fragment.getFragmentManager().popBackStackImmediate();
        ((GartaNiaApplication) v.getContext().getApplicationContext())
                .getChildFragmentManager().beginTransaction()
                .remove(PrivacyPolicy.getInstance()).commit();
    }
}
