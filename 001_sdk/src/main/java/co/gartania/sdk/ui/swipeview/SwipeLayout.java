package co.gartania.sdk.ui.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * List row that opens sideways. The first child is the bottom view with the row's hidden action
 * (tv_start in History, tv_use in Offers) and sits at the right edge; the last child is the
 * surface, the row itself. Dragging the surface to the left by the bottom view's width opens the
 * row; dragging it back to the right closes it. On release the row opens when it was dragged past
 * half of that width and closes otherwise. Taps and clicks still reach the surface and the bottom
 * view's buttons; while the row is closed the bottom view is hidden, so its buttons cannot be hit
 * through the surface.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * LayDown: the bottom view stays in place and the surface slides off it.
     */
    public enum ShowMode {
        LayDown
    }

    /**
     * Told when the user or the code opens or closes the row; used by the item manager.
     */
    interface OnOpenChangedListener {
        void onOpenChanged(SwipeLayout swipeLayout, boolean open);
    }

    private final int touchSlop;
    private OnOpenChangedListener onOpenChangedListener;
    // How far the surface is moved to the left, from 0 (closed) to the bottom view's width (open).
    private int dragOffset;
    private boolean open;
    private boolean dragging;
    private boolean gestureRejected;
    private float downX, downY;
    private int downOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The system's minimum move for a drag, scaled for screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * LayDown, the only mode, is how the row is laid out already.
     */
    public void setShowMode(ShowMode showMode) {
    }

    /**
     * The row's visible part: the last child.
     */
    public View getSurfaceView() {
        // With one child this is also the bottom view, and getDragRange is 0, so the row cannot
        // open.
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    public void close() {
        setOpen(false, true);
    }

    void setOnOpenChangedListener(OnOpenChangedListener onOpenChangedListener) {
        this.onOpenChangedListener = onOpenChangedListener;
    }

    /**
     * Moves the surface straight to the open or closed place. The listener is told only when
     * notify is true and the state changes.
     */
    void setOpen(boolean open, boolean notify) {
        boolean changed = this.open != open;
        this.open = open;
        // Before measuring, the bottom view's width is 0; onLayout puts an open row in place
        // again.
        dragOffset = open ? getDragRange() : 0;
        placeChildren();
        if (notify && changed && onOpenChangedListener != null) {
            onOpenChangedListener.onOpenChanged(this, open);
        }
    }

    // The row opens by the bottom view's width; with only one child there is nothing to open.
    private int getDragRange() {
        if (getChildCount() < 2) {
            return 0;
        }
        return getBottomView().getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bottom view's width is only known after measuring, so an open row is placed again.
        if (open) {
            dragOffset = getDragRange();
        }
        placeChildren();
    }

    /**
     * Puts the surface dragOffset to the left of its place, and the bottom view at the right edge.
     * The bottom view shows only while the surface is moved.
     */
    private void placeChildren() {
        if (getChildCount() < 2) {
            return;
        }
        View surface = getSurfaceView();
        View bottomView = getBottomView();
        // Example: padding 0 and dragOffset 240 put the surface's left edge at -240.
        int surfaceLeft = getPaddingLeft() - dragOffset;
        surface.layout(surfaceLeft, surface.getTop(), surfaceLeft + surface.getMeasuredWidth(), surface.getBottom());
        int bottomWidth = bottomView.getMeasuredWidth();
        // Example: width 1080, no padding and a 240 wide bottom view put it from 840 to 1080.
        int bottomLeft = getWidth() - getPaddingRight() - bottomWidth;
        bottomView.layout(bottomLeft, bottomView.getTop(), bottomLeft + bottomWidth, bottomView.getBottom());
        int visibility = dragOffset > 0 ? VISIBLE : INVISIBLE;
        // A bottom view set to GONE is left as it is and never shown.
        if (bottomView.getVisibility() != visibility && bottomView.getVisibility() != GONE) {
            bottomView.setVisibility(visibility);
        }
    }

    /**
     * Lets touches go to the children until the finger has moved sideways more than the touch
     * slop (and more than up or down); from then on the row takes the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = track(ev);
        // The down event is kept so that moves reach this row even when no child took the touch.
        return handled || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Follows one gesture and returns whether the row is being dragged.
     */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Kept so a drag can start from an open row: open at 240, a move 100 to the right
                // gives 140.
                downOffset = dragOffset;
                dragging = false;
                gestureRejected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && !gestureRejected) {
                    // The move must pass the slop sideways and be wider than it is tall; otherwise
                    // it may still go to the list.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                        // The list must not scroll while the row is being swiped.
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    } else if (Math.abs(dy) > touchSlop) {
                        // An up or down move belongs to the list.
                        gestureRejected = true;
                    }
                }
                if (dragging) {
                    // Example: range 240, downOffset 0 and dx -300 give 300, held at 240; a move
                    // right from closed stays at 0.
                    dragOffset = Math.max(0, Math.min(getDragRange(), Math.round(downOffset - dx)));
                    placeChildren();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Example: with range 240 the row opens at 121 or more and closes at 120 or
                    // less. notify lets the item manager close the other rows.
                    setOpen(dragOffset > getDragRange() / 2, true);
                    // True on the up of a drag takes the gesture from the children, which get a
                    // cancel, so a swipe does not end in a click.
                    return true;
                }
                break;
        }
        // False while not dragging, so taps and rejected up or down moves stay with the children
        // and the list.
        return dragging;
    }
}
