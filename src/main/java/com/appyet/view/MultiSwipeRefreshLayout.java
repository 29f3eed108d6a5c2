/*
 * Lets a pull-to-refresh start only when the listed children allow it. canChildScrollUp decides
 * this, checking each child set through setSwipeableChildren by id within this layout. With no ids
 * set, the base behaviour applies.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull gesture is decided by several children (for example a list and
 * its empty view), found by id inside this layout.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    /**
     * Pulling starts when any listed child that is shown is already at its top. With children
     * listed but none shown, the pull is blocked.
     */
    @Override
    public boolean canChildScrollUp() {
        // Null or empty ids fall back to the base check of the single target child.
        if (swipeableChildren == null || swipeableChildren.length == 0)
            return super.canChildScrollUp();

        for (int id : swipeableChildren) {
            View view = findViewById(id);
            // Returning false lets the pull start. For example, with a hidden list and a shown
            // empty view at its top, the empty view passes this test and refresh is allowed.
            // isShown() also requires every ancestor to be visible.
            if (view != null && view.isShown() && !view.canScrollVertically(-1))
                return false;
        }
        return true;
    }
}
