/*
 * Detail screen base that loads the shared fragment layout and makes a tap anywhere on the action
 * bar's custom view act like the up button.
 */
package com.calrilin.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.calrilin.R;

/**
 * Base Activity for a detail view whose action bar navigates up when clicked.
 */
public abstract class DetailViewBaseActivity extends BaseActivity {
    /**
     * Held so the anonymous click listener can pass the activity to NavUtils.
     */
    private Activity mActivity = this;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout is set after the superclass has requested the action-bar feature.
	    setContentView(R.layout.base_fragment_activity_screen);
	    initActionBar();
	}
    
    private void initActionBar() {
        showActionBar();
        ActionBar ab = this.getActionBar();
        if (ab != null) {
            // The custom view is assumed to exist once the bar is shown.
            RelativeLayout view = (RelativeLayout)ab.getCustomView().findViewById(R.id.view_action_bar);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!onUpNavigationClick()) {
						NavUtils.navigateUpFromSameTask(mActivity);
                    }
                }
            });
        }
    }
}
