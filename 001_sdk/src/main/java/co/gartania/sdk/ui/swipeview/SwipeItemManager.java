package co.gartania.sdk.ui.swipeview;

import android.view.View;

import co.gartania.sdk.ui.fragments.Attributes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the open or closed state of the swipe rows of one RecyclerSwipeAdapter by adapter
 * position, so a recycled row view shows the state of the item it is bound to. Opening one row
 * closes every other row (Single mode, which every adapter sets).
 */
public class SwipeItemManager {

    private final RecyclerSwipeAdapter<?> adapter;
    /**
     * State is kept by position, so it stays with the index, not with the item, when items are
     * inserted or removed.
     */
    private final Set<Integer> openPositions = new HashSet<>();
    // Every row layout bound so far, with the position it shows now.
    private final Map<SwipeLayout, Integer> boundLayouts = new WeakHashMap<>();

    private final SwipeLayout.OnOpenChangedListener onOpenChangedListener = new SwipeLayout.OnOpenChangedListener() {
        @Override
        public void onOpenChanged(SwipeLayout swipeLayout, boolean open) {
            // A layout not bound through bind is ignored.
            Integer position = boundLayouts.get(swipeLayout);
            if (position == null) {
                return;
            }
            if (open) {
                openPositions.clear();
                for (SwipeLayout other : boundLayouts.keySet()) {
                    if (other != swipeLayout) {
                        // Without notify, closing the other rows does not call back into this
                        // listener.
                        other.setOpen(false, false);
                    }
                }
                openPositions.add(position);
            } else {
                openPositions.remove(position);
            }
        }
    };

    SwipeItemManager(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /**
     * Called from onBindViewHolder: finds the row's SwipeLayout by the adapter's resource id,
     * links it to the position and opens or closes it as that position was left.
     */
    public void bind(View itemView, int position) {
        SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(adapter.getSwipeLayoutResourceId(position));
        // A recycled layout is put again under its new position; the weak keys let layouts no
        // longer in use leave the map.
        boundLayouts.put(swipeLayout, position);
        swipeLayout.setOnOpenChangedListener(onOpenChangedListener);
        // No notify, so binding never changes openPositions.
        swipeLayout.setOpen(openPositions.contains(position), false);
    }

    /**
     * Closes every row; Single is the only mode.
     */
    void setMode(Attributes.Mode mode) {
        openPositions.clear();
        for (SwipeLayout swipeLayout : boundLayouts.keySet()) {
            swipeLayout.setOpen(false, false);
        }
    }
}
