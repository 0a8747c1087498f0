/*
 * Asks the user to confirm logging out with a yes/no alert and reports the answer to the hosting
 * activity through ListenerActivity. The activity is taken as the listener in onAttach and
 * released in onDetach. onCreateDialog captures it in a final local for the two button handlers.
 * Each handler dismisses the dialog first and then calls the matching listener method with this
 * fragment.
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

public class LogoutConfirmation extends DialogFragment {

    public static final String TAG = LogoutConfirmation.class.getSimpleName();
    private ListenerActivity mListener;

    public interface ListenerActivity {
        void onDialogPositiveClick(LogoutConfirmation dialog);

        void onDialogNegativeClick(LogoutConfirmation dialog);
    }

    public static LogoutConfirmation newInstance() {
        return new LogoutConfirmation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement ListenerActivity, the exception is swallowed here and
            // mListener stays null.
            mListener = (LogoutConfirmation.ListenerActivity) activity;
        } catch (ClassCastException ce) {
            // The hosting activity does not implement the listener
        }
    }

    @Override
    public void onDetach() {
        // Clearing the field drops the reference to the old activity; dialogs already built keep
        // their own captured copy.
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
        builder.setTitle(R.string.confirm_logout);
        builder.setMessage(R.string.confirm_logout_message)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed before the callback, so it is already closing
                        // when the host reacts to the answer.
                        dialog.dismiss();
                        listener.onDialogPositiveClick(LogoutConfirmation.this);
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        listener.onDialogNegativeClick(LogoutConfirmation.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();

    }
}
