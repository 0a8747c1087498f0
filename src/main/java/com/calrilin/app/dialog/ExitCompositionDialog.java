/*
 * Asks the user to confirm a delete with a yes/no alert and passes the answer to the hosting
 * activity. The activity becomes the listener in onAttach, which throws ClassCastException if it
 * lacks ListenerActivity, and is released in onDetach. onCreateDialog copies the listener into a
 * final local. Each button handler calls the matching method with this fragment, so the host can
 * tell which dialog answered.
 */
package com.calrilin.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calrilin.R;
import com.calrilin.core.util.Logger;

public class ExitCompositionDialog extends DialogFragment {

    /**
     * Public class-name string that callers can use as a fragment tag.
     */
    public static final String TAG = ExitCompositionDialog.class.getSimpleName();

    private ListenerActivity mListener;

    public interface ListenerActivity {
        void onDialogPositiveClick(ExitCompositionDialog dialog);

        void onDialogNegativeClick(ExitCompositionDialog dialog);
    }

    public static ExitCompositionDialog newInstance() {

        return new ExitCompositionDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This cast is the contract check. A host without the interface fails at attach time
            // with a clearer message, instead of failing on a later button press.
            mListener = (ExitCompositionDialog.ListenerActivity) activity;
        } catch (ClassCastException ce) {
            throw new ClassCastException("Activity should implement ListenerActivity");
        }
    }

    @Override
    public void onDetach() {
        // Clearing the field stops the detached fragment from holding on to the old activity.
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final ListenerActivity listener = mListener;
        Logger.d("CaptureActivity", "confirmExit()");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_launcher);
        builder.setTitle(R.string.confirm_delete);
        builder.setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both handlers call the listener captured when the dialog was built, not
                        // the field, so a later onDetach does not leave them without a target.
                        listener.onDialogPositiveClick(ExitCompositionDialog.this);
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ExitCompositionDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();

    }
}
