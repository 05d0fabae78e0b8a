package co.gartania.sdk.ui.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that the user cannot swipe. Pages change only through setCurrentItem, which the tab
 * icons and the screens call. Touches still reach the views inside the pages.
 */
public class NoSwipeViewPager extends ViewPager {

    /**
     * Both constructors are kept so the pager can be created in code or inflated from layout XML.
     */
    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never takes a gesture away from the page's own views, so a sideways drag on a page is not
     * turned into a page change.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Touches that no view inside the page used are dropped instead of dragging the pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false on the first event also means the pager receives no later events of that
        // gesture.
        return false;
    }
}
