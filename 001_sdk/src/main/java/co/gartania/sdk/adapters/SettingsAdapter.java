/*
 * Shows settings entries as rows holding a title and an icon taken from a list of settings
 * objects. getView inflates a new settings_row for each position, stores a holder in the row's
 * tag, then fills the title text and sets the icon from the entry's drawable resource id. Every
 * row reports the item id 0.
 */
package co.gartania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.pojo.SettingsObject;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {

    ArrayList<SettingsObject> settingsObjects;
    private LayoutInflater inflater;
    Context context;
    
    /**
     * Shared across calls and overwritten on each getView, so it points only at the holder of the
     * last row built.
     */
    ViewHolder holder;

    public SettingsAdapter(Context context, ArrayList<SettingsObject> settingsObjects) {
        this.settingsObjects = settingsObjects;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }
    
    

    @Override
    public int getCount() {
        return settingsObjects.size();
    }

    @Override
    public SettingsObject getItem(int position) {
        return settingsObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position returns 0, so item ids cannot tell rows apart.
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        holder = new ViewHolder();
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against the list, and the view offered for reuse is discarded.
        convertView = inflater.inflate(R.layout.settings_row, null);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icons);
        
        // The holder is stored on the tag and read straight back, so the cast returns the same
        // object that was just built.
        convertView.setTag(holder);
        
        holder = (ViewHolder) convertView.getTag();
        holder.tvTitle.setText(getItem(position).getTitle());
        // getIcon() must be a drawable resource id; the deprecated single-argument getDrawable
        // call is what the SuppressWarnings annotation covers.
        holder.ivIcon.setImageDrawable(context.getResources().getDrawable(getItem(position).getIcon()));
        
        return convertView;
    }

}
