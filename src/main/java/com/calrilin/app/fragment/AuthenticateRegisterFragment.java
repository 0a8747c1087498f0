/*
 * Collects an email and password for a new account and hands them to the hosting activity for
 * registration. onViewCreated binds the fields and buttons. It also turns two character ranges of
 * the legal text into underlined white links that open web pages in an external browser. Pressing
 * register validates the input, hides the keyboard, shows the spinner, sets the
 * AuthenticateLauncherActivity.userInitiatedLoginFlow flag and calls IActivityCommunicator.submit;
 * cancelSpinner is the public way to hide the spinner again. A second button toggles the password
 * between masked and plain text while keeping the cursor selection.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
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

public class AuthenticateRegisterFragment extends Fragment implements View.OnClickListener {

    private EditText mEmailAddressField;
    private EditText mPasswordField;
    private Button mRegister;
    private Button mShowPassword;
    /**
     * False means the next toggle press reveals the password, true means it masks it again.
     */
    private boolean isPasswordInPlainText = false;
    private ProgressBar mSpinner;
    private LinearLayout mSpinnerLayout;

    /**
     * Snapshots of the field text, taken on each register press and read by editTextSanityCheck.
     */
    private String mEmailAddress;
    private String mPassword;
    private IActivityCommunicator mCallBack;

    public static AuthenticateRegisterFragment newInstance() {
        AuthenticateRegisterFragment fragment = new AuthenticateRegisterFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallBack = (IActivityCommunicator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IActivityCommunicator interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay up once this screen is paused.
        hideKeyBoard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_auth_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailAddressField = (EditText) view.findViewById(R.id.editRegisterEmail);
        mPasswordField = (EditText) view.findViewById(R.id.editRegisterPassword);
        // A password input type switches the field to a monospace typeface; this restores the
        // default one.
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mRegister = (Button) view.findViewById(R.id.btn_register);
        mRegister.setOnClickListener(this);
        mShowPassword = (Button) view.findViewById(R.id.register_show_password);
        mShowPassword.setOnClickListener(this);
        mSpinner = (ProgressBar) view.findViewById(R.id.registerProgressbar);
        mSpinnerLayout = (LinearLayout) view.findViewById(R.id.registerProgressbarLayout);
        TextView tv = (TextView) view.findViewById(R.id.legalText);
        // Wraps the layout's text so spans can be attached. The offsets used below index into this
        // text.
        SpannableString ss = new SpannableString(tv.getText());

        ClickableSpan termsOfService = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showWebViewDialog("http://support.vendor.example/terms");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the base link styling and then forces an underline and white colour for
                // this link.
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getResources().getColor(R.color.white));
            }
        };
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showWebViewDialog("http://support.vendor.example/privacy");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getResources().getColor(R.color.white));
            }
        };
        // Span offsets are character positions with exclusive ends. This span covers characters 54
        // through 69 (16 characters) and the next one covers 75 through 88. Changing the string
        // resource without updating these offsets moves the links onto other words, and setSpan
        // throws if the text is shorter than 89 characters.
        ss.setSpan(termsOfService, 54, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(privacyPolicy, 75, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        // LinkMovementMethod routes taps on the spans to their onClick; without it the links are
        // drawn but do not respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            mEmailAddress = mEmailAddressField.getText().toString();
            mPassword = mPasswordField.getText().toString();
            // editTextSanityCheck shows its own toast on failure, so this branch needs no further
            // handling.
            if (!editTextSanityCheck()) {
                // Do Nothing
            } else {
                // With no callback the press does nothing at all, not even hiding the keyboard.
                if (mCallBack != null) {
                    hideKeyBoard();
                    mSpinnerLayout.setVisibility(View.VISIBLE);
                    mSpinner.setIndeterminate(true);
                    // The static flag is set before submit, so it is already true while submit
                    // runs.
                    AuthenticateLauncherActivity.userInitiatedLoginFlow = true;
                    mCallBack.submit(mEmailAddress, mPassword, 111);
                }
            }
        } else if (v.getId() == R.id.register_show_password) {
            if (isPasswordInPlainText) {
                // Changing the transformation method can reset the cursor, so the selection is
                // saved first and restored afterwards.
                int start = mPasswordField.getSelectionStart();
                int end = mPasswordField.getSelectionEnd();
                mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordField.setSelection(start, end);
                isPasswordInPlainText = false;
                mShowPassword.setText(getString(R.string.auth_show_password));
            } else {
                int start = mPasswordField.getSelectionStart();
                int end = mPasswordField.getSelectionEnd();
                // A null transformation shows the raw characters.
                mPasswordField.setTransformationMethod(null);
                mPasswordField.setSelection(start, end);
                isPasswordInPlainText = true;
                mShowPassword.setText(getString(R.string.auth_hide_password));
            }
        }
    }

    /**
     * This API does some check against the data entered in the editText fields.
     *
     * @return false on some error, true otherwise.
     */
    private Boolean editTextSanityCheck() {
        // Example: an empty email with password "x" fails the first test and shows the
        // no-user/no-password toast. "abc" with a password fails Patterns.EMAIL_ADDRESS and shows
        // the malformed-email toast. valid stays true only when both tests pass.
        Boolean valid = true;
        if (TextUtils.isEmpty(mEmailAddress) || TextUtils.isEmpty(mPassword)) {
            showErrorMessage(getString(R.string.auth_error_dialog_nouser_nopwd));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailAddress).matches()) {
            showErrorMessage(getString(R.string.malformed_email));
            valid = false;
        }
        return valid;
    }

    /**
     * Only hides the layout that holds the spinner; the indeterminate setting made on register is
     * left as it is.
     */
    public void cancelSpinner() {
        mSpinnerLayout.setVisibility(View.GONE);
    }

    private void hideKeyBoard() {
        // Hiding the keyboard needs the focused view's window token, so nothing is done when no
        // view has focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showErrorMessage(String errorMsg) {
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }

    private boolean
    showWebViewDialog(String urlToLoad) {
        // Returns false and does nothing for an empty URL or a fragment with no activity. It
        // returns true once the view intent has been started.
        boolean ret = false;
        Activity owner = getActivity();
        if (!TextUtils.isEmpty(urlToLoad) && null != owner) {
            ret = true;
            // Open the URL in an external browser
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(urlToLoad));
            // startActivity throws ActivityNotFoundException when no installed app can handle the
            // URL.
            startActivity(viewIntent);
        }

        return (ret);
    }

}
