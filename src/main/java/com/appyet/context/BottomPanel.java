/*
 * Holds the bottom bar's view, assigned from outside, and hides or shows it; both calls do nothing
 * while view is null.
 */
package com.appyet.context;

import android.view.View;

/** MainActivity's bottom bar, hidden while the user scrolls a list up. */
public class BottomPanel {
    public View view;

    public void hide() {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    public void show() {
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }
}
