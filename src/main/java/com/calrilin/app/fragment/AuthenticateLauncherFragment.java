/*
 * Shows the authentication landing screen: a bundled video playing behind register and sign-in
 * buttons, with either button routed to the hosting activity. onAttach requires the activity to
 * implement IActivityCommunicator. onCreateView inflates the layout, points the MyVideoView at the
 * raw video resource and starts it, and onResume restarts playback if it is not running.
 * onViewCreated wires both buttons to onClick. onClick first checks connectivity and, only when a
 * network is up, asks the host to switch fragments, passing 300 for register or 200 for sign-in.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.calrilin.R;

public class AuthenticateLauncherFragment extends Fragment implements View.OnClickListener {

    private IActivityCommunicator mCallBack;
    /**
     * Assigned in onCreateView. onResume depends on it, and the fragment lifecycle creates the
     * view before resume.
     */
    private  MyVideoView mVideoView;

    public AuthenticateLauncherFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallBack = (IActivityCommunicator) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description, so a host without the interface fails at
            // attach time.
            throw new ClassCastException(activity.toString() + " must implement IActivityCommunicator interface");
        }
    }

    public static AuthenticateLauncherFragment newInstance() {
        AuthenticateLauncherFragment fragment = new AuthenticateLauncherFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.activity_auth_launcher, container, false);
        mVideoView  = (MyVideoView) view.findViewById(R.id.videoView);
        // The android.resource scheme names a raw resource by package and numeric id, so this URI
        // refers to the video packaged with the app.
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.tout_mood_reel);
        mVideoView  = (MyVideoView) view.findViewById(R.id.videoView);
        mVideoView.setVideoURI(video);
        mVideoView.start();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button mRegister = (Button) view.findViewById(R.id.btn_launch_register);
        Button mSignIn = (Button) view.findViewById(R.id.btn_launch_signin);
        mRegister.setOnClickListener(this);
        mSignIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When offline, no fragment switch happens; checkForNetwork has already shown the error
        // toast.
        boolean isNetworkAvailable = checkForNetwork();
        if (isNetworkAvailable) {
            if (v.getId() == R.id.btn_launch_register) {
                if (mCallBack != null) {
                    mCallBack.switchFragment(300);
                }
            } else if (v.getId() == R.id.btn_launch_signin) {
                if (mCallBack != null) {
                    mCallBack.switchFragment(200);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback on every resume unless the view reports that it is already playing.
        if(!mVideoView.isPlaying())
            mVideoView.start();
    }

    /**
     * this API checks for network connectivity.
     *
     * @return true if there is network connectivity.
     */
    private boolean checkForNetwork() {
        // connected stays false unless an active network exists and is connected or connecting.
        // The toast is shown only on the false path, so callers do not need to report the failure
        // themselves.
        boolean connected = false;
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as offline.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            connected = true;
        } else {
            Toast.makeText(getActivity(), getString(R.string.auth_no_network_error), Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
