/*
 * A three-page onboarding pager with three circle indicators and a skip button. onPageSelected
 * feeds updateCurrentPosition, which highlights the circle for the current page. onPageScrolled
 * watches the last page, index 2, and finishes the activity on its second settled report there.
 * finish is overridden, so both the skip button and swiping past the end leave with the same
 * slide-out animation.
 */
package com.calrilin.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calrilin.R;
import com.calrilin.app.adapter.OnBoardingPageAdapter;

public class OnBoardingActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	private ViewPager mViewPager;
	private OnBoardingPageAdapter mAdapter;
	private ImageView mFirstCircle;
	private ImageView mSecondCircle;
	private ImageView mThirdCircle;
	private Button mSkip;
    /**
     * Becomes true on the first settled report for page 2 and is reset whenever page 1 is
     * reported, so moving back rearms it.
     */
    private boolean mPageEnded = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);

		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mAdapter = new OnBoardingPageAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		mViewPager.setOnPageChangeListener(this);
		mFirstCircle = (ImageView) findViewById(R.id.firstCircle);
		mSecondCircle = (ImageView) findViewById(R.id.secondCircle);
		mThirdCircle = (ImageView) findViewById(R.id.thirdCircle);
        mSkip = (Button)findViewById(R.id.skip);
        mSkip.setOnClickListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
       // ViewPager reports the leftmost visible page and an offset of 0 once it is settled.
       // Example: swiping from page 1 to page 2 gives position 1 with rising offsets, which clears
       // the flag. Landing on page 2 at offset 0 sets it. A further offset-0 report on page 2
       // calls finish.
       if (position == 1){
            mPageEnded = false;
        }
        else if (position == 2){
            if (positionOffset == 0.0){
                if (mPageEnded)
                {
                    finish();
                }
                else
                {
                    mPageEnded = true;  /* The first settle on the last page is ignored; the next one finishes */
                }
            }
        }
	}

	@Override
	public void onPageSelected(int position)
	{
		updateCurrentPosition(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	/**
	 * Exactly one indicator is set to the selected drawable. Positions outside 0 to 2 leave all
	 * three unchanged.
	 */
	private void updateCurrentPosition(int position)
	{
		if (position == 0)
		{
			mFirstCircle.setImageResource(R.drawable.ic_viewpager_position_indicator_selected);
			mSecondCircle.setImageResource(R.drawable.ic_viewpager_positon_indicator_normal);
			mThirdCircle.setImageResource(R.drawable.ic_viewpager_positon_indicator_normal);
		}
		else if (position == 1)
		{
			mFirstCircle.setImageResource(R.drawable.ic_viewpager_positon_indicator_normal);
			mSecondCircle.setImageResource(R.drawable.ic_viewpager_position_indicator_selected);
			mThirdCircle.setImageResource(R.drawable.ic_viewpager_positon_indicator_normal);
		}
		else if (position == 2)
		{
			mFirstCircle.setImageResource(R.drawable.ic_viewpager_positon_indicator_normal);
			mSecondCircle.setImageResource(R.drawable.ic_viewpager_positon_indicator_normal);
			mThirdCircle.setImageResource(R.drawable.ic_viewpager_position_indicator_selected);
		}
	}

    @Override
    public void finish()
    {
        super.finish();
        // Enter animation 0 means the activity underneath appears without animation while this one
        // slides out.
        overridePendingTransition(0, R.anim.slide_out_from_left);
    }

    @Override
    public void onClick(View v) {
        // Skip exits directly through the overridden finish.
        if (v.getId() == R.id.skip){
            finish();
        }
    }
}
