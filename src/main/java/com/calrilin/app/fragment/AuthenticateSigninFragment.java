/*
 * Collects an email address and password, checks them locally, and hands them to the hosting
 * activity to sign in. The activity must implement IActivityCommunicator; onAttach stores it as
 * mCallBack, and onViewCreated looks up the views and routes their clicks to onClick. onClick
 * dispatches on view id. Sign-in validates the fields and submits them with the SIGIN_FLOW code,
 * and the other-options link asks the activity to switch to the social screen. Forgot-password
 * opens a dialog seeded with the typed email, and the show-password button toggles masking. The
 * loading layout shown on submit stays visible until cancelSpinner is called.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.dialog.ForgotPasswordDialog;
import com.calrilin.app.util.ToutUtil;

/**
 * @description: Used to get user's credential
 * @FunctionName:Used to get user's credential
 */

public class AuthenticateSigninFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Snapshots of the field texts, taken on each sign-in click; the forgot-password branch also
     * overwrites mEmailAddress.
     */
    private String mEmailAddress;
    private String mPassword;
    private EditText mEmailAddressField;
    private EditText mPasswordField;
    private IActivityCommunicator mCallBack;
    private ProgressBar mSpinner;

    private TextView mOtherSigninOptions;
    private Button mShowPassword;
    /**
     * Starts false because the field begins masked; each show-password click flips it and uses it
     * to pick the direction of the toggle.
     */
    private boolean isPasswordInPlainText = false;

    private  static final String DIALOG_TAG = "PasswordReset";

    //LinearLayout to show Animation while loading the request
    private LinearLayout mSpinnerLayout = null;

    /**
     * Instantiate a new instance of the fragment.
     *
     * @return AuthenticateSigninFragment
     */
    public static AuthenticateSigninFragment newInstance() {

        AuthenticateSigninFragment fragment = new AuthenticateSigninFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws if the activity lacks the interface, so the problem surfaces at attach time
            // rather than on the first click that uses mCallBack.
            mCallBack = (IActivityCommunicator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IActivityCommunicator interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_auth_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOtherSigninOptions = (TextView) view.findViewById(R.id.btn_other);
        mEmailAddressField = (EditText)
                view.findViewById(R.id.editSigninEmail);
        mPasswordField = (EditText)
                view.findViewById(R.id.editSigninPassword);
        mPasswordField.setTypeface(Typeface.DEFAULT);

        Button signin = (Button) view.findViewById(R.id.btn_signin);
        TextView forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);
        signin.setOnClickListener(this);
        mOtherSigninOptions.setOnClickListener(this);

        mSpinner = (ProgressBar) view.findViewById(R.id.signinProgressBar);

        mShowPassword = (Button) view.findViewById(R.id.signin_show_password);
        mShowPassword.setOnClickListener(this);
        mSpinnerLayout = (LinearLayout)view.findViewById(R.id.signinProgressBarLayout);
    }

    @Override
    public void onClick(View v) {
        //Take action based upon the option the user clicks.
        if (v.getId() == R.id.btn_other) {
            //go to page where buttons for social logins exist
            mCallBack.switchFragment(IActivityCommunicator.SOCIAL_OPTIONS);
        } else if (v.getId() == R.id.btn_signin) {
            //initiate the sign in sequence with the entered credentials
            mEmailAddress = mEmailAddressField.getText().toString();
            mPassword = mPasswordField.getText().toString();
            // Submits only when both fields are non-empty and the email passes
            // ToutUtil.emailSanityCheck. Every failure gets the same toast, so an empty password
            // with a valid email shows the same message as a malformed email.
            if (editTextSanityCheck()) {
                // hide the keyboard before showing loading spinner
                hideKeyBoard();
                //start progress bar
                mSpinnerLayout.setVisibility(View.VISIBLE);
                mSpinner.setIndeterminate(true);
                // When mCallBack is null the spinner is still shown but nothing is submitted.
                if (mCallBack != null) {
                    // The static flag on AuthenticateLauncherActivity is set before submit is
                    // called, so it is already true while submit runs.
                    AuthenticateLauncherActivity.userInitiatedLoginFlow = true;
                    mCallBack.submit(mEmailAddress, mPassword, IActivityCommunicator.SIGIN_FLOW);
                }
            } else {
                showErrorMessage(getString(R.string.auth_error_dialog_nouser_nopwd));
            }
        }
        else if (v.getId() == R.id.forgot_password)
        {
            mEmailAddress = mEmailAddressField.getText().toString();

            // An email that fails the check is replaced by the marker "not_valid" before it
            // reaches the dialog.
            if (!ToutUtil.emailSanityCheck(mEmailAddress))
                mEmailAddress = "not_valid";

            ForgotPasswordDialog fpDialog = ForgotPasswordDialog.newInstance(mEmailAddress);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // DIALOG_TAG names the dialog within the activity's fragment manager.
            fpDialog.show(fm, DIALOG_TAG);

        } else if (v.getId() == R.id.signin_show_password) {
            // user toggles the password visibility
            if (isPasswordInPlainText) {
                // The selection is saved before the transformation method changes and restored
                // afterward, since the swap can move the caret. For example, a caret at 5 in
                // "secret12" stays at 5.
                int start = mPasswordField.getSelectionStart();
                int end = mPasswordField.getSelectionEnd();
                mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordField.setSelection(start, end);
                isPasswordInPlainText = false;
                mShowPassword.setText(getString(R.string.auth_show_password));
            } else {
                int start = mPasswordField.getSelectionStart();
                int end = mPasswordField.getSelectionEnd();
                // A null transformation method shows the characters as typed.
                mPasswordField.setTransformationMethod(null);
                mPasswordField.setSelection(start, end);
                isPasswordInPlainText = true;
                mShowPassword.setText(getString(R.string.auth_hide_password));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard each time the fragment pauses, so it is not left open after the
        // fragment leaves the foreground.
        hideKeyBoard();
    }

    private void hideKeyBoard() {
        // Only a focused view supplies a window token to hide the keyboard from; with no focus
        // this does nothing.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager in = (InputMethodManager) getActivity().
                    getSystemService(getActivity().INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

    }

    /**
     * This method ensures that the two fields are not empty and that the email
     * address is correct format
     */
    private Boolean editTextSanityCheck() {
        // TextUtils.isEmpty treats null and "" alike, and the email format check runs only after
        // both fields are non-empty.
        if (TextUtils.isEmpty(mEmailAddress) || TextUtils.isEmpty(mPassword)) {
            return false;
        }

        return (ToutUtil.emailSanityCheck(mEmailAddress));
    }

    public void cancelSpinner() {
        // Hides the layout that a valid sign-in click made visible; it is public, and nothing in
        // this class calls it.
        mSpinnerLayout.setVisibility(LinearLayout.GONE);
    }

    /**
     * This method shows an error message to the user if they did not
     * correctly fill in all info
     */
    private void showErrorMessage(String errorMsg){
        // Short toast on the attached activity, used here only for the sign-in validation failure.
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
