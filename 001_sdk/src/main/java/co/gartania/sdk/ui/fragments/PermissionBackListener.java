/*
 * Back-button handler for the permissions screen that pops the top fragment back-stack entry
 * immediately.
 */
package co.gartania.sdk.ui.fragments;

import android.view.View;

class PermissionBackListener implements View.OnClickListener {
    final PermissionFragment fragment;

    PermissionBackListener(PermissionFragment o) {
        fragment = o;
    }

    @Override
    public void onClick(View v) {
        fragment.getFragmentManager().popBackStackImmediate();
    }
}
