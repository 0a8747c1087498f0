package com.calrilin.core.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calrilin.R;
import com.calrilin.core.util.Logger;

/**
 * Wraps the subclass layout inside R.layout.fragment_base and drives the options menu for
 * collection mode (refresh) and form mode (submit).
 */
public abstract class BaseFragment extends DialogFragment {

    /**
     * Set only when init returns without throwing; it gates onFragmentRunning and
     * onFragmentPausing.
     */
    private boolean mInitialized = false;

    private boolean mIsCollection = false;
    private boolean mIsForm = false;
    private boolean mIsCollectionRefreshing = false;

    /**
     * Called from onCreateView to set up the fragment's view. The view passed in as the container
     * is inflated from {@link #getLayoutId()} and is added to the base layout after this returns.
     *
     * @param inflater The inflater from the onCreateView
     * @param container The fragment view inflated from the layout returned by getLayoutId
     * @param savedInstanceState
     * @return the fragment's view
     */
    public abstract ViewGroup init(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState);

    public abstract int getLayoutId();

    /**
     * Called when the fragment is in the Running state and is currently being displayed to the user.
     */
    public abstract void onFragmentRunning();

    /**
     * Called when the fragment is being paused and is no longer in the foreground.
     */
    public abstract void onFragmentPausing();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize the fragment
        Logger.i(this.getClass().getSimpleName(), "Inflating fragment view");
        // Not attached here; the framework attaches the returned view. Passing container still
        // supplies layout params.
        FrameLayout baseLayout = (FrameLayout)inflater.inflate(R.layout.fragment_base,
                                                               container, false);

        // Inflate the fragment layout
        ViewGroup fragmentView = (ViewGroup)inflater.inflate(getLayoutId(), baseLayout, false);

        // Pass off the data to the implementing class for creating the view
        Logger.i(this.getClass().getSimpleName(), "Passing to init");
        // Exceptions from init are logged and swallowed. The view is still returned, but the
        // running and pausing callbacks never fire.
        try {
            init(inflater, fragmentView, savedInstanceState);
            mInitialized = true;
        } catch (Exception e) {
            Logger.e(this.getClass().getSimpleName(), "Initialization error!");
            e.printStackTrace();
        }
        Logger.i(this.getClass().getSimpleName(), "Init complete");

        // Add the fragment view to the base layout
        if (baseLayout != null && fragmentView != null) {
            // Added after init, so init sees fragmentView detached. Its return value is ignored,
            // and fragmentView is always what gets added.
            baseLayout.addView(fragmentView);
        }

        return baseLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the fragment has already been initialized, call the fragment specific running method
        if (mInitialized) {
            onFragmentRunning();
        }
    }

    @Override
    public void onPause() {
        // If the fragment has been initialized, call the fragment specific pausing method
        if (mInitialized) {
            // Runs before super.onPause, while the fragment is still resumed.
            onFragmentPausing();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract boolean refreshCollection();

    protected boolean onFormSubmitted() {
        return false;
    }

    protected final void setFragmentAsCollection(boolean collection) {
        mIsCollection = collection;
        // The menu stays enabled while either mode is set, so clearing one mode keeps the other's
        // items.
        this.setHasOptionsMenu(mIsCollection || mIsForm);
    }

    protected final void setCollectionRefreshing(boolean refreshing) {
        mIsCollectionRefreshing = refreshing;

        Activity activity = this.getActivity();
        if (activity != null) {
            // This triggers onPrepareOptionsMenu, which swaps the refresh action view. With no
            // activity, the flag is only stored and shows at the next menu preparation.
            activity.invalidateOptionsMenu();
        }
    }

    protected void setFragmentAsForm(boolean form) {
        mIsForm = form;
        this.setHasOptionsMenu(mIsCollection || mIsForm);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mIsCollection) {
            inflater.inflate(R.menu.collection, menu);
        }

        if (mIsForm) {
            inflater.inflate(R.menu.form, menu);
            final MenuItem submitItem = menu.findItem(R.id.action_submit);

            if (submitItem != null) {
                View actionButton = submitItem.getActionView();

                if (actionButton != null) {
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The custom action view consumes clicks; forwarding them sends submit
                            // through onOptionsItemSelected like a plain menu item.
                            onOptionsItemSelected(submitItem);
                        }
                    });
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Show a progress indicator in place of the refresh action while refreshing
        if (mIsCollection) {
            MenuItem refresh = menu.findItem(R.id.action_refresh);

            if (refresh != null) {
                if (mIsCollectionRefreshing) {
                    refresh.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refresh.setActionView(null);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_refresh: {
                // The spinner shows only when refreshCollection reports a refresh started. Only
                // setCollectionRefreshing(false) clears it.
                if (mIsCollection && refreshCollection()) {
                    setCollectionRefreshing(true);
                }
                break;
            }
            case R.id.action_submit: {
                // Whether submit counts as handled is up to onFormSubmitted, which defaults to
                // false.
                result = onFormSubmitted();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Return the parent activity's {@link android.app.Application Application} object.
     *
     * @return {@link android.app.Application Application} object
     */
    public Application getApplication() throws IllegalStateException {
        // Throws instead of returning null once detached from the activity.
        Activity activity = this.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Activity has been destroyed!");
        }

        return this.getActivity().getApplication();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

}
