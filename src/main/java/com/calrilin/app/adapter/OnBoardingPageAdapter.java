/*
 * Feeds a ViewPager one fragment per onboarding page. Each PageFragment receives its string
 * resource id through its arguments bundle and sets that text on a TextView inflated from the page
 * layout.
 */
package com.calrilin.app.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrilin.R;

/**
 * The three onboarding pages, each a line of text, in the order of OnBoardingActivity's
 * indicators.
 */
public class OnBoardingPageAdapter extends FragmentPagerAdapter {

	/**
	 * The order of this array sets the page order, and its length sets the page count.
	 */
	private static final int[] PAGE_TEXTS = {
			R.string.onboarding_page_1,
			R.string.onboarding_page_2,
			R.string.onboarding_page_3
	};

	public OnBoardingPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// position must lie in 0..2; any other index throws.
		return PageFragment.newInstance(PAGE_TEXTS[position]);
	}

	@Override
	public int getCount() {
		return PAGE_TEXTS.length;
	}

	/**
	 * One page: the text named by its argument.
	 */
	public static class PageFragment extends Fragment {

		private static final String KEY_TEXT_RES = "text_res";

		/**
		 * The id goes into the arguments rather than a field, because the framework re-creates
		 * fragments through the no-arg constructor but restores their arguments.
		 */
		static PageFragment newInstance(int textRes) {
			final PageFragment fragment = new PageFragment();
			final Bundle args = new Bundle();
			args.putInt(KEY_TEXT_RES, textRes);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The root of fragment_onboarding_page must be a TextView, or this cast fails.
			final TextView view = (TextView) inflater.inflate(R.layout.fragment_onboarding_page, container, false);
			view.setText(getArguments().getInt(KEY_TEXT_RES));
			return view;
		}
	}
}
