/*
 * Shows a password-recovery dialog with one email field, which may be pre-filled, and passes a
 * valid address to the hosting activity. newInstance stores the address in the arguments, and
 * onCreate reads it back into email. onCreateDialog builds a plain Dialog from a layout, wires the
 * submit button to this fragment and fills the field unless the stored value is NOT_VALID. On
 * submit, the field text must be non-empty and pass ToutUtil.emailSanityCheck. A passing address
 * goes to resetPassword and the dialog closes; otherwise a toast asks for a valid email and the
 * dialog stays open.
 */
package com.calrilin.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.util.ToutUtil;

public class ForgotPasswordDialog extends DialogFragment implements View.OnClickListener{

    private static String TAG = ForgotPasswordDialog.class.getSimpleName();
    private Dialog mDialog;
    private EditText mEmailAddress;
    public static final String EMAIL = "email";
    /**
     * Sentinel value for newInstance that opens the dialog with an empty field instead of showing
     * this text.
     */
    public static final String NOT_VALID = "not_valid";
    OnForgotPasswordDialogCompleted mCallBack = null;

    /**
     * Holds the argument address until the dialog is built, and afterwards the last text the user
     * submitted.
     */
    private String email = "";

    public static ForgotPasswordDialog newInstance(String emailAddress) {


        ForgotPasswordDialog fragment = new ForgotPasswordDialog();
        Bundle args = new Bundle();
        // Keeping the address in the arguments bundle lets it survive when the fragment is
        // recreated, because onCreate reads it back from there.
        args.putString(EMAIL, emailAddress);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance.
        email = getArguments().getString(EMAIL);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface is only logged, and mCallBack stays null.
            mCallBack = (OnForgotPasswordDialogCompleted) activity;
        } catch (ClassCastException e) {
            Log.d(TAG,"Activity should implement OnForgotPasswordDialog");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(getActivity());
        mDialog.setContentView(R.layout.dialog_forgot_password);
        Button submit = (Button) mDialog.findViewById(R.id.btn_forgot_password_submit);
        submit.setOnClickListener(this);
        mEmailAddress = (EditText) mDialog.findViewById(R.id.edt_forgot_password_email);

        mDialog.setTitle(getString(R.string.auth_password_recovery));

        if (!email.equals(NOT_VALID)) {
            mEmailAddress.setText(email);
        }

        return mDialog;
    }

    public interface OnForgotPasswordDialogCompleted{
        void resetPassword(String accountId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_forgot_password_submit) {
            email = mEmailAddress.getText().toString();
            // Empty text is rejected before the sanity check runs, and both failure cases show the
            // same toast.
            if (!TextUtils.isEmpty(email) && ToutUtil.emailSanityCheck(email)) {
                mCallBack.resetPassword(email);
                dismiss();
            } else {
                // show a error in a toast
                Toast.makeText(getActivity(),R.string.auth_valid_email,Toast.LENGTH_LONG).show();
            }
        }
    }
}
