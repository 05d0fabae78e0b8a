/*
 * Holds the title text and icon image of one settings row for SettingsAdapter.
 */
package co.gartania.sdk.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView tvTitle;
    public ImageView ivIcon;
}
