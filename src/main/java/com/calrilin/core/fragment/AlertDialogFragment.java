/*
 * Rebuilds its dialog each time from a string resource id kept in the fragment's arguments, so
 * newInstance is the way to give it a message.
 */
package com.calrilin.core.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows one message with an OK button that only closes the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String TAG = AlertDialogFragment.class.getSimpleName();

    private static final String KEY_MESSAGE_RES = "message_res";

    public static AlertDialogFragment newInstance(int msgRes) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        // Arguments are restored when the platform recreates the fragment, unlike a field set on
        // the instance.
        args.putInt(KEY_MESSAGE_RES, msgRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(KEY_MESSAGE_RES))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
