/*
 * A bottom-sheet dialog built from a given context and theme resource, used to hold menu views.
 */
package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The dialog that holds a bottom-sheet menu view. */
public class BottomSheetMenu extends BottomSheetDialog {

    public BottomSheetMenu(Context context, int theme) {
        super(context, theme);
    }
}
