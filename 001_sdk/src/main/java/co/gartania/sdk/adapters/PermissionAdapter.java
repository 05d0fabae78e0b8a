/*
 * Shows a list of permission objects, one permission_row per entry with a title, a description and
 * a status. Every getView call inflates a new row. When an entry's isStatus() is true, the status
 * text is set to the "on" string resource in green; otherwise the row keeps the layout's own
 * status text. The list given to the constructor replaces the empty default and is read live on
 * each call.
 */
package co.gartania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.gartania.sdk.R;
import co.gartania.sdk.pojo.PermissionObject;

import java.util.ArrayList;

public class PermissionAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    class ViewHolder {
        public TextView tvTitle,tvDescription,tvStatus;
    }

    /**
     * The empty list assigned here is replaced in the constructor, and the list passed in must be
     * non-null because getCount calls size() on it.
     */
    ArrayList<PermissionObject> permissionList = new ArrayList<PermissionObject>();

    public PermissionAdapter(Context mContext, ArrayList<PermissionObject> permissionList) {
        super();
        this.mContext = mContext;
        this.permissionList = permissionList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return permissionList.size();
    }

    public PermissionObject getItem(int i) {
        return permissionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // A fresh holder and row are built on every call and the view passed in is ignored, so no
        // earlier row's green "on" status can carry over to a row whose status is false.
        final ViewHolder viewHolder = new ViewHolder();
        view = inflater.inflate(R.layout.permission_row, viewGroup, false);

        viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
        viewHolder.tvDescription = (TextView) view.findViewById(R.id.tv_description);
        viewHolder.tvStatus = (TextView) view.findViewById(R.id.tv_status);
        viewHolder.tvTitle.setText(getItem(i).getTitle());

        viewHolder.tvDescription.setText(getItem(i).getDescription());

        if(getItem(i).isStatus()){
            // Uses the single-argument Resources.getColor, which reads the colour without a theme.
            viewHolder.tvStatus.setText(mContext.getResources().getString(R.string.on));
            viewHolder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.green));
        }

        return view;
    }
}
