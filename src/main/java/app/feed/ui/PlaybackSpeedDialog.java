/*
 * Shows a single-choice list of item layouts and preselects the module's current one. A tap stores
 * the chosen layout through the application's dataStore and reports it to the callback. Callers
 * set the public fields after newInstance and before showing the dialog. None of them is kept in
 * arguments or saved state, so a recreated dialog has them all null.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hash.samastha.madrasa.online.R;

import java.util.Arrays;

import app.core.util.ErrorLogger;

/**
 * The layout chooser of a module's item list. A choice is stored for the module and handed to
 * the callback.
 */
public class PlaybackSpeedDialog extends DialogFragment {

    public interface Callback {
        void changeLayout(String layout);
    }

    /** In the order of R.array.feeditem_layout_entries. */
    public static final String[] LAYOUTS = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
            "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    /**
     * moduleId keys the stored layout. module is used only to choose which row starts checked.
     */
    public Long moduleId;
    public com.appyet.data.Module module;
    public Callback callback;
    public DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // indexOf gives -1 when module is null or its layout is not in LAYOUTS, and -1 leaves no
        // row checked. A module layout of "LIST", for example, checks row 3.
        int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.menu_layout);
        builder.setSingleChoiceItems(R.array.feeditem_layout_entries, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // which is the row index in the entries array, so LAYOUTS must keep the same
                    // length and order as that array.
                    String layout = LAYOUTS[which];
                    ((ApplicationContext) getActivity().getApplicationContext()).dataStore.setLayout(moduleId, layout);
                    // A dialog restored after a configuration change has lost its callback.
                    if (callback != null)
                        callback.changeLayout(layout);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                // The dialog closes after a tap even when saving threw and the error was only
                // logged.
                dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The extra listener runs after the fragment's own dismiss handling.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
