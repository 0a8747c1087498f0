/*
 * Asks whether to discard text-overlay data, with discard as the positive button and cancel as the
 * negative button, and forwards the choice to the hosting activity through ListenerActivity. The
 * host becomes the listener in onAttach, which throws ClassCastException if it lacks the
 * interface, and is released in onDetach. onCreateDialog captures the listener in a final local
 * for the button handlers, then creates the AlertDialog, shows it and returns it.
 */
package com.calrilin.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calrilin.R;

public class TextoverlayDiscardDataConfirmationDialog extends DialogFragment {
    public static final String TAG = TextoverlayDiscardDataConfirmationDialog.class.getSimpleName();

    private ListenerActivity mListener;

    /**
     * The method names match the other dialogs' listeners but take this class as the parameter.
     * One activity can therefore implement several of these interfaces as overloads.
     */
    public interface ListenerActivity {
        void onDialogPositiveClick(TextoverlayDiscardDataConfirmationDialog dialog);

        void onDialogNegativeClick(TextoverlayDiscardDataConfirmationDialog dialog);
    }

    public static TextoverlayDiscardDataConfirmationDialog newInstance() {
        return new TextoverlayDiscardDataConfirmationDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time rather than with a null
            // listener on a click.
            mListener = (TextoverlayDiscardDataConfirmationDialog.ListenerActivity) activity;
        } catch (ClassCastException ce) {
            throw new ClassCastException("Activity should implement ListenerActivity");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final ListenerActivity listener = mListener;
        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_launcher);
        builder.setTitle(R.string.text_overlay_discard_data_title);
        builder.setMessage(R.string.text_overlay_discard_data_subject)
                .setPositiveButton(R.string.text_overlay_discard_dialog_discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the captured listener, not mListener, so a later onDetach has no
                        // effect on a dialog that is already built.
                        listener.onDialogPositiveClick(TextoverlayDiscardDataConfirmationDialog.this);
                    }
                })
                .setNegativeButton(R.string.text_overlay_discard_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(TextoverlayDiscardDataConfirmationDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        Dialog dialogObj = builder.create();
        dialogObj.show();
        dialogObj.getWindow().getAttributes();

        return dialogObj;

    }
}
