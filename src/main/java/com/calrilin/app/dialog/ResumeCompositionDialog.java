/*
 * Offers to restore or discard a saved composition and reports the choice to the hosting activity
 * through ListenerActivity. The listener is set in onAttach, which throws ClassCastException when
 * the host lacks the interface, and cleared in onDetach. onCreateDialog builds an AlertDialog with
 * restore as the positive button and discard as the negative button. It then shows the dialog and
 * shrinks the message text to 14sp before returning it.
 */
package com.calrilin.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.calrilin.R;

public class ResumeCompositionDialog extends DialogFragment {
    public static final String TAG = ResumeCompositionDialog.class.getSimpleName();

    private ListenerActivity mListener;

    public interface ListenerActivity {
        void onDialogPositiveClick(ResumeCompositionDialog dialog);

        void onDialogNegativeClick(ResumeCompositionDialog dialog);
    }

    public static ResumeCompositionDialog newInstance() {
        return new ResumeCompositionDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here reveals a missing interface at attach time, not on the first button
            // press.
            mListener = (ResumeCompositionDialog.ListenerActivity) activity;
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
        builder.setTitle(R.string.composition_restoration_title);
        builder.setMessage(R.string.composition_restoration_text)
                .setPositiveButton(R.string.dialog_button_restore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The handlers use the listener captured when the dialog was built, so
                        // detaching later does not change which activity they notify.
                        listener.onDialogPositiveClick(ResumeCompositionDialog.this);
                    }
                })
                .setNegativeButton(R.string.dialog_button_discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ResumeCompositionDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        Dialog dialogObj = builder.create();
        // AlertDialog installs its content views when it is shown, so show() runs before the
        // lookup of android.R.id.message. Without it, that lookup can return null.
        dialogObj.show();
        dialogObj.getWindow().getAttributes();
        TextView textView = (TextView) dialogObj.findViewById(android.R.id.message);
        // With a single argument, setTextSize uses scaled pixels, so the size still follows the
        // user's font-scale setting.
        textView.setTextSize(14); // change text size to 14sp
        return dialogObj;

    }
}
