/*
 * Signs a user in through Facebook or Twitter and passes the resulting server token to the hosting
 * activity through IActivityCommunicator.createAccount. A Facebook click goes through
 * LoginManager. Its result returns via onActivityResult to callbackManager and then to the
 * callback registered in onCreate, which submits a Facebook login request. A Twitter click runs
 * loader 1111 for a login URL and opens TwitterWebViewActivity with it. When that activity
 * returns, loader 2222 runs on the returned URI and then a Twitter login request is submitted with
 * the session's access token. Both requests report to onRequestSuccess or onRequestFailed, which
 * match them by identity against the pending-request fields and clear them.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calrilin.R;
import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.loader.TwitterAuthCallLoader;
import com.calrilin.app.loader.TwitterLoginWebViewLoader;
import com.calrilin.auth.TwitterResponse;
import com.calrilin.auth.TwitterSession;
import com.calrilin.core.activity.TwitterWebViewActivity;
import com.calrilin.core.util.Logger;
import com.calrilin.toutapiclient.client.response.ErrorResponse;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.LoginResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.util.Arrays;

/**
 * @description: Used to get user's credential through social media and allow for activity launch
 * @FunctionName: Used to get user's credential through social media and allow for activity launch
 */

public class AuthenticateSocialSigninFragment extends Fragment implements
        View.OnClickListener,
        IToutBaseRequestCallback,
        LoaderManager.LoaderCallbacks<TwitterResponse> {

    private static final String TAG = AuthenticateSigninFragment.class.getSimpleName();

    /**
     * Identity sent with the auth token to createAccount: the Facebook user id on the Facebook
     * path, the Twitter session username on the Twitter path.
     */
    private String mEmailAddress;
    private IActivityCommunicator mCallBack;
    /**
     * Set on a Twitter click and cleared once the web view is launched. A loader 1111 result
     * delivered without a fresh click, such as a redelivery after the loader manager re-attaches,
     * opens nothing.
     */
    private boolean mUserClicked = false;
    /**
     * Request code that onActivityResult uses to tell the Twitter web view's result apart from
     * Facebook's.
     */
    private static final int TWITTER_REQUEST_CODE = 900;
    /**
     * URI returned by the Twitter web view; onActivityResult sets it before restarting loader
     * 2222, and onCreateLoader reads it when building that loader.
     */
    private Uri mUri = null;

    private LinearLayout mFbSignin;
    private LinearLayout mTwitterSigninBtn;

    /**
     * While one is non-null a second login of that kind is not submitted. Both are cleared when the
     * request succeeds or fails.
     */
    private ToutBaseRequest mFacebookLoginRequest = null;
    private ToutBaseRequest mTwitterLoginRequest = null;

    private CallbackManager callbackManager;
    private LoginManager fbLoginManager;
    private LinearLayout mSpinnerLayout;

    /**
     * Instantiate a new instance of the fragment.
     *
     * @return AuthenticateSocialSigninFragment
     */
    public static AuthenticateSocialSigninFragment newInstance() {

        AuthenticateSocialSigninFragment fragment = new AuthenticateSocialSigninFragment();
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mCallBack = (IActivityCommunicator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IActivityCommunicator interface");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fbLoginManager = LoginManager.getInstance();

        if( callbackManager == null)
            callbackManager = CallbackManager.Factory.create();

        // The callback is registered on the LoginManager instance in each onCreate. Results reach
        // it only when onActivityResult forwards them to callbackManager.
        fbLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                if( loginResult != null )
                {
                    AccessToken token = loginResult.getAccessToken();

                    // The Facebook user id, not an email, is what later goes to createAccount as
                    // the email argument.
                    mEmailAddress = token.getUserId();

                    submitFacebookAuth(token.getToken());
                }
                //No need to do anything when loginResult is null because onCancel will be called
                //and we will clean up the mess.
            }

            @Override
            public void onCancel()
            {
                Logger.v(TAG, "Facebook returned on Cancel");
                Toast.makeText(getActivity(),
                                getString(R.string.auth_facebook_user_cancel),
                                Toast.LENGTH_LONG)
                                .show();
                // Cancel and error only toast and hide the spinner; no login request has been
                // created on these paths, so nothing else needs clearing.
                cancelSpinner();
            }

            @Override
            public void onError(FacebookException e)
            {
                Logger.v(TAG, "Facebook returned on error");
                Toast.makeText(getActivity(),
                        getString(R.string.auth_facebook_error),
                        Toast.LENGTH_LONG)
                        .show();
                cancelSpinner();
            }
        });

    }

    private void submitFacebookAuth( String fToken )
    {
        // A pending request blocks a second submit until onRequestSuccess or onRequestFailed
        // clears the field. The request is stored before submit so that the callbacks' identity
        // check can find it.
        if( mFacebookLoginRequest == null )
        {
            mFacebookLoginRequest = ToutBaseRequestFactory.getInstance().createFacebookLoginRequest(this, fToken);
            mFacebookLoginRequest.submit();
            // The static flag on the launcher activity is set after submit, and onRequestFailed
            // sets it back to false.
            AuthenticateLauncherActivity.userInitiatedLoginFlow = true;
        }
    }

    private void submitTwitterRequest( twitter4j.auth.AccessToken accTok, String email )
    {
        if( mTwitterLoginRequest == null )
        {
            mTwitterLoginRequest = ToutBaseRequestFactory.getInstance().createTwitterLoginRequest(this, accTok.getToken(), accTok.getTokenSecret());
            // The identity is recorded only when a request is actually sent, so a repeat call
            // while one is pending keeps the first username.
            mEmailAddress = email;
            mTwitterLoginRequest.submit();
            AuthenticateLauncherActivity.userInitiatedLoginFlow = true;
        }
    }

    public void showSpinnerAnimation()
    {
        // The visibility checks make showing and hiding repeatable without effect, so the many
        // paths that call them need no coordination. mSpinnerLayout is set only in onViewCreated.
        if(mSpinnerLayout.getVisibility() == LinearLayout.GONE){
            mSpinnerLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    public void cancelSpinner()
    {
        if(mSpinnerLayout.getVisibility() == LinearLayout.VISIBLE){

            mSpinnerLayout.setVisibility(LinearLayout.GONE);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_auth_social_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTwitterSigninBtn = (LinearLayout) view.findViewById(R.id.btn_signin_twitter);
        mTwitterSigninBtn.setOnClickListener( this );

        mFbSignin = (LinearLayout) view.findViewById(R.id.btn_signin_facebook);
        mFbSignin.setOnClickListener( this );

        mSpinnerLayout = (LinearLayout) view.findViewById(R.id.socialProgressBarLayout);

    }

    @Override
    public void onClick( View view )
    {
        //Take action based upon the option the user clicks.
        if( isConnectedToNetwork() ) {
            // Runs only after the network check passes; offline, isConnectedToNetwork shows a
            // toast, and no spinner or login starts.
            showSpinnerAnimation();

            if (view.getId() == R.id.btn_signin_twitter) {
                //log in user with Twitter account
                mUserClicked = true;
                // Loader 1111 fetches the Twitter login page URL; restarted so each attempt gets a
                // new request token rather than the previous result.
                getActivity().getSupportLoaderManager().restartLoader(1111, null, this);
            } else if (view.getId() == R.id.btn_signin_facebook) {
                // Requests only the public_profile permission; the outcome returns through
                // onActivityResult to the callback registered in onCreate.
                fbLoginManager.logInWithReadPermissions(this, Arrays.asList("public_profile") );
            }
        }
        //else there are no networks. isConnectedToNetwork takes care of the error.
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest toutBaseRequest)
    {
        // A fragment destroyed by recreation drops the result; the screen now shown sends its own.
        if (!isAdded()) return;
        // On success the spinner stays visible through account creation rather than being hidden
        // here.
        showSpinnerAnimation();
        // The result is cast to JSONResponse on success, while onRequestFailed casts it to
        // ErrorResponse.
        LoginResponse loginResponse = new LoginResponse((JSONResponse)toutBaseRequest.getResult());
        String authToken = loginResponse.getAccessToken();

        // Requests are matched by reference. A result from a request held in neither field clears
        // nothing and creates no account.
        if( toutBaseRequest == mFacebookLoginRequest )
        {
            mFacebookLoginRequest = null;
            mCallBack.createAccount(authToken, mEmailAddress);
        }
        else if( toutBaseRequest == mTwitterLoginRequest )
        {
            mTwitterLoginRequest = null;
            mCallBack.createAccount(authToken, mEmailAddress);
        }
    }

    @Override
    public void onRequestFailed(ToutBaseRequest toutBaseRequest)
    {
        if (!isAdded()) return;
        //we have failed. Let's display why we have failed
        cancelSpinner();
        // Resets the static flag set when the request was submitted, for whichever request failed.
        AuthenticateLauncherActivity.userInitiatedLoginFlow = false;
        //release the finished request so the user can retry
        if( toutBaseRequest == mFacebookLoginRequest ){
            mFacebookLoginRequest = null;
        } else if( toutBaseRequest == mTwitterLoginRequest ){
            mTwitterLoginRequest = null;
        }
        // A null request or a null error result falls back to the generic unable-to-connect toast;
        // a present error message is shown in a dialog instead.
        if(toutBaseRequest != null){
            ErrorResponse err = (ErrorResponse) toutBaseRequest.getResult();
            if(err!=null){
                errorDialog(err.getErrorMessage());
            }else{
                Toast.makeText(getActivity(), getString(R.string.auth_unable_to_connect_to_tout), Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(getActivity(), getString(R.string.auth_unable_to_connect_to_tout), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public Loader<TwitterResponse> onCreateLoader(int id, Bundle args)
    {
        // Id 1111 builds the loader for the Twitter login page URL; any other id, 2222 here,
        // builds the loader that completes auth from mUri.
        if (id == 1111) {
            return new TwitterLoginWebViewLoader(getActivity());
        } else {
            return new TwitterAuthCallLoader(getActivity(), mUri);
        }
    }

    @Override
    public void onLoaderReset(Loader<TwitterResponse> twitterResponseLoader) {

    }

    @Override
    public void onLoadFinished(Loader<TwitterResponse> twitterResponseLoader, TwitterResponse twitterResponse)
    {
        // A failed response from either loader hides the spinner and toasts its message, whatever
        // the loader id.
        if (!twitterResponse.isSuccessful())
        {
            //error generated
            cancelSpinner();
            Toast.makeText(getActivity(), twitterResponse.getmErrorMsg(), Toast.LENGTH_LONG).show();
        }
        else if (twitterResponseLoader.getId() == 1111 && mUserClicked)
        {
            // user clicked the Twitter button, so open the Twitter web view
            showSpinnerAnimation();
            mUserClicked = false;
            Intent twitterWebViewActivity = new Intent(getActivity(), TwitterWebViewActivity.class);
            twitterWebViewActivity.putExtra("URL", twitterResponse.getmUrl());
            // The web view's result comes back to onActivityResult under TWITTER_REQUEST_CODE.
            startActivityForResult(twitterWebViewActivity, TWITTER_REQUEST_CODE);
        } else if ( twitterResponseLoader.getId() == 2222)
        {
            showSpinnerAnimation();
            TwitterSession session = new TwitterSession(getActivity());
            twitter4j.auth.AccessToken accToken = session.getAccessToken();
            submitTwitterRequest(accToken, session.getUsername());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //first let's make sure this is a request we care about.

        if (requestCode == TWITTER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String stringUri = data.getStringExtra("URL");
                mUri = Uri.parse(stringUri);
                // restartLoader discards any earlier 2222 loader, so onCreateLoader builds one
                // with the new mUri; forceLoad starts it right away.
                getActivity().getSupportLoaderManager().restartLoader(2222, null, this).forceLoad();
            } else if (resultCode == Activity.RESULT_CANCELED){
                cancelSpinner();
            }
        }
        else
        {
            //we assume this is Facebook sending us here.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a modal alert with the server's message and a single OK button that only dismisses it.
     */
    private void errorDialog(String errorMessage){
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        dlgBuilder.setIcon(R.drawable.icon_launcher);
        dlgBuilder.setTitle(R.string.auth_error_dialog_title);
        dlgBuilder.setMessage(errorMessage);
        dlgBuilder.setNeutralButton(android.R.string.ok, null);
        AlertDialog alertEnter = dlgBuilder.create();
        alertEnter.show();
    }


    private boolean isConnectedToNetwork(){

        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting counts a network that is still connecting as available.
        if(netInfo!=null && netInfo.isConnectedOrConnecting()){
            result = true;
        }else {
            Toast.makeText(getActivity(),
                    getString(R.string.auth_no_network_error), Toast.LENGTH_SHORT)
                    .show();
        }
        return result;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears both references when the fragment is destroyed; a re-created fragment gets fresh
        // ones in onCreate.
        callbackManager = null;
        fbLoginManager = null;
    }
}
