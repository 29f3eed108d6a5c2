/*
 * Looks up the sheet's behaviour as this subclass, so callers get a typed BottomSheetBehaviorEx.
 * The lookup succeeds only when the view's CoordinatorLayout behaviour is one.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The bottom-sheet behaviour set on the host's sheet view through app:layout_behavior. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    /**
     * CoordinatorLayout builds behaviours named in layout XML through this two-argument
     * constructor, so removing it breaks inflation.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Throws IllegalArgumentException when the view's params are not CoordinatorLayout params, or
     * when they carry a plain BottomSheetBehavior. The cast is unchecked because the view type
     * parameter can't be tested at runtime.
     */
    public static <V extends View> BottomSheetBehaviorEx<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams))
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomSheetBehaviorEx))
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehaviorEx");
        @SuppressWarnings("unchecked")
        BottomSheetBehaviorEx<V> result = (BottomSheetBehaviorEx<V>) behavior;
        return result;
    }
}
