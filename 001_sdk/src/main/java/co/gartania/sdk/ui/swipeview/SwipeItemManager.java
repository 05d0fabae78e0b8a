package co.gartania.sdk.ui.swipeview;

import android.view.View;

import co.gartania.sdk.ui.fragments.Attributes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the open or closed state of the swipe rows of one RecyclerSwipeAdapter by adapter
 * position, so a recycled row view shows the state of the item it is bound to. In Single mode
 * opening one row closes every other row; in Multiple mode rows open and close independently.
 */
public class SwipeItemManager {

    private final RecyclerSwipeAdapter<?> adapter;
    // Multiple until the adapter's setMode says otherwise.
    private Attributes.Mode mode = Attributes.Mode.Multiple;
    private final Set<Integer> openPositions = new HashSet<>();
    // Every row layout bound so far, with the position it shows now.
    private final Map<SwipeLayout, Integer> boundLayouts = new WeakHashMap<>();

    private final SwipeLayout.OnOpenChangedListener onOpenChangedListener = new SwipeLayout.OnOpenChangedListener() {
        @Override
        public void onOpenChanged(SwipeLayout swipeLayout, boolean open) {
            Integer position = boundLayouts.get(swipeLayout);
            if (position == null) {
                return;
            }
            if (open) {
                if (mode == Attributes.Mode.Single) {
                    openPositions.clear();
                    for (SwipeLayout other : boundLayouts.keySet()) {
                        if (other != swipeLayout) {
                            other.setOpen(false, false);
                        }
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
        boundLayouts.put(swipeLayout, position);
        swipeLayout.setOnOpenChangedListener(onOpenChangedListener);
        swipeLayout.setOpen(openPositions.contains(position), false);
    }

    /**
     * Changes the mode and closes every row.
     */
    void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        for (SwipeLayout swipeLayout : boundLayouts.keySet()) {
            swipeLayout.setOpen(false, false);
        }
    }
}
