package com.calrilin.app.fragment;

/**
 * @description: Interface used to communicate with the activity
 */

public interface IActivityCommunicator {

    /**
     * Fragment tokens for switchFragment.
     */
    public static final int LAUNCHER_FRAGMENT = 100;
    public static final int SIGNIN_FRAGMENT = 200;
    public static final int SOCIAL_OPTIONS = 400;
    public static final int REGISTER_FRAGMENT = 300;
    /**
     * Flow codes passed as dataFlow to submit; sign-in uses SIGIN_FLOW.
     */
    public static final int REGISTER_FLOW = 111;
    public static final int SIGIN_FLOW = 222;

    //Call backs to communicate with activity
    public void submit(String email, String password, int dataFlow);
    public void switchFragment(int token);
    public void finishActivity();
    public void createAccount(String authToken, String email);
}
