/*
 * Turns taps on the permission list into actions: row 0 opens the system location settings, and
 * row 1 asks for VPN consent when it is still needed.
 */
package co.gartania.sdk.ui.fragments;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

class PermissionItemClickListener implements AdapterView.OnItemClickListener {
    final PermissionFragment fragment;
    PermissionItemClickListener(PermissionFragment o) {
        fragment = o;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent viewIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Both launches use request code 0, so the two rows' results cannot be told apart by
            // code.
            fragment.startActivityForResult(viewIntent, 0);
        }
        if (position == 1) {
            // With no held consent intent, the else branch calls onActivityResult directly with
            // code 0 and -1 (Activity.RESULT_OK), starting no activity.
            if (fragment.serviceIntent != null) {
                fragment.startActivityForResult(fragment.serviceIntent, 0);

            } else {
                // VPN permission already granted
                fragment.onActivityResult(0, -1, null);
            }

        }
    }
}
