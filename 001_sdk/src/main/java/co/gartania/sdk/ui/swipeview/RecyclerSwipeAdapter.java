package co.gartania.sdk.ui.swipeview;

import android.support.v7.widget.RecyclerView;

import co.gartania.sdk.ui.fragments.Attributes;

/**
 * RecyclerView adapter whose rows are SwipeLayouts. Subclasses name the row's SwipeLayout id and
 * call mItemManger.bind(holder.itemView, position) at the end of onBindViewHolder.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * One manager per adapter, made with it; the manager asks the adapter for each row's
     * SwipeLayout id.
     */
    protected final SwipeItemManager mItemManger = new SwipeItemManager(this);

    /**
     * The id of the SwipeLayout inside the row at the given position.
     */
    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Single, the only mode: opening one row closes the others. Closes every row.
     */
    public void setMode(Attributes.Mode mode) {
        // The mode argument is not read.
        mItemManger.setMode(mode);
    }
}
