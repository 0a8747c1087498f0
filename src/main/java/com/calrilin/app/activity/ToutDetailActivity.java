/*
 * Shows the detail of one tout whose id comes from a deep-link URI or an extra. handleIntent runs
 * on create and on each new intent and stores the id in mToutId. onActivityRunning registers with
 * the event bus and loads a ToutDetailFragment for that id. With no id, it shows a toast and
 * finishes with RESULT_CANCELED.
 */
package com.calrilin.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.fragment.ToutDetailFragment;
import com.calrilin.core.activity.DetailViewBaseActivity;

import java.util.List;

public class ToutDetailActivity extends DetailViewBaseActivity
{

	public static final String KEY_TOUT_ID = "_tout_id";

	/**
	 * May keep an id from an earlier intent when a new intent carries none.
	 */
	private String mToutId = null;
	private ToutDetailFragment mToutDetailFragment = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);

	}

	@Override
	protected boolean onUpNavigationClick() {
		return false;
	}

	@Override
	public void onActivityRunning() {
		getEventBus().register(this);
		if (!loadToutDetailFragment())
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onActivityPausing() {
		getEventBus().unregister(this);
	}



	private void handleIntent(Intent intent)
	{
		if (intent!= null)
		{
			Uri uri = intent.getData();
			if (uri!= null)
			{
				List<String> segments = uri.getPathSegments();
				if (segments!=null)
				{
					// Takes the segment after the first "m" or "touts" whose value is non-empty.
					// Example: path /m/abc123 gives segments [m, abc123], so the id is abc123.
					for (int i = 0; i< segments.size(); ++i)
					{
						String s = segments.get(i);
						if ("m".equals(s) || "touts".equals(s))
						{
							int next = i + 1;
							if (next< segments.size())
							{
							final String toutId = segments.get(next);
							if (!TextUtils.isEmpty(toutId))
							{
									mToutId = toutId;
								break;
							}
							}
						}
					}

				}
			}
			else
			{
				// The extra is consulted only when the intent has no data URI.
				if (intent.hasExtra(KEY_TOUT_ID))
				{
					mToutId = intent.getStringExtra(KEY_TOUT_ID);
				}
			}
		}
	}


	/**
	 * Runs on every onActivityRunning, building a new fragment each time with the id passed in its
	 * arguments.
	 */
	private boolean loadToutDetailFragment() {
		boolean loaded = false;
		if (mToutId == null) {
			Toast.makeText(this, R.string.txt_no_tout_set, Toast.LENGTH_SHORT).show();
		}
		else
		{
				Bundle b = new Bundle();
				b.putString(KEY_TOUT_ID, mToutId);
				mToutDetailFragment = new ToutDetailFragment();
				mToutDetailFragment.setArguments(b);
				switchFragment(mToutDetailFragment, true, true);
				loaded = true;
		}
		return loaded;
	}
}
