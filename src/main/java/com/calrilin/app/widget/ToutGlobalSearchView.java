/*
 * A platform SearchView that sets its query hint from a string resource when built; the
 * one-argument constructor delegates with null attributes.
 */
package com.calrilin.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

import com.calrilin.R;

public class ToutGlobalSearchView extends SearchView {

	public ToutGlobalSearchView(Context context) {
		this(context, null);
	}
	
    public ToutGlobalSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setQueryHint(context.getResources().getString(R.string.action_menu_search_hint));
    }
}
