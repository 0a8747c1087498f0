/*
 * Shared base for screens that edit a tout's caption, categories, thumbnail and privacy before
 * submitting it. Subclasses set mDescription and mCategories, call populateViews, and read the
 * values back through isToutPrivate, getToutDescription and getSelectedCategories. A 256-character
 * input filter caps the caption, and a text watcher keeps the characters-left counter in step.
 * Categories come back as a list from CategorySelectionActivity, and a tap on the privacy row
 * toggles privacy. The draft is written to preferences when instance state is saved, and the
 * no-argument finishTheActivity deletes those keys.
 */
package com.calrilin.app.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.composition.fragment.VisualSegmentsVideoFragment;
import com.calrilin.core.activity.DetailViewBaseActivity;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * Submit Activity to submit a tout.
 * 
 */
public abstract class BaseSubmitActivity extends DetailViewBaseActivity implements View.OnClickListener {

	/**
	 * Preference keys for the saved draft; removeAllFromPref deletes every one of them.
	 */
	protected static final String TOUT_IS_PRIVATE = "tout_is_private";
	protected static final String TOUT_THUMBNAIL_PATH = "tout_thumbnail_path";
	public static final String TOUT_CAPTION = "tout_caption";
	protected static final String TOUT_THUMBNAIL_CHANGED = "tout_thumbnail_changed";
	protected static final String TOUT_THUMBNAIL_POSITION = "tout_thumbnail_position";
	protected static final String TOUT_SELECTED_CATEGORIES = "tout_selected_categories";
	protected static final int THUMBNAIL_HAS_BEEN_CHANGED = 1;
	/**
	 * Request code for CategorySelectionActivity, handled in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_CATEGORY_SELECTION = 2;
	protected final static boolean ACTIVITY_RESULT_OK = true;
	protected static final String TAG = ToutSubmitActivity.class.getSimpleName();
	/**
	 * Intent extra key used both to send the current choices and to read the returned list.
	 */
	private static final String CATEGORIES = "Categories";
	/**
	 * Shared by the input filter and by both counter updates, so the counter reaches 0 exactly at
	 * the cap.
	 */
	private static final int MAX_CHARACTERS = 256;

	/**
	 * Null until populateViews parses saved categories or a selection result arrives.
	 */
	private ArrayList<String> selectedCategories = null;
	protected ToutBaseRequest putCustomImageUrlRequest;
	protected VisualSegmentsVideoFragment mVideoFragment = null;
	protected String mChangedThumbnailUrl = null;
	protected String mToutId = null;
	protected String mDescription = null;
	protected String mCategories = null;
	protected String customThumbnailUrl = null;
	protected String customPosterUrl = null;
	protected boolean isThumbnailChanged = false;
	protected boolean isPrivate = false;
	protected boolean isLoading = false;
	protected boolean customImageProvided = false;
	/**
	 * -1 means no custom thumbnail position; saveToPref writes it only when it is 0 or more.
	 */
	protected int customThumbnailPosition = -1;
	private TextView mTvTextCounter = null;
	private TextView mSelectedCategoryCount = null;
	private View mSubmitActionView = null;
	private RelativeLayout mThumbnailLayout = null;
	private LinearLayout mLoadingLayout = null;
	private RelativeLayout mCategorySelectorLayout = null;
	protected AsyncImageView mThumbnailImage = null;
	protected RelativeLayout mPrivacyLayout = null;
	protected ImageView mPrivacyIcon = null;
	protected TextView mPrivateText = null;
	protected EditText mEtCaption = null;
	
	/**
	 * Listens for changes to the Submit Tout caption view and updates the
	 * count of characters left.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}
	
		// Shows the cap minus the current length, e.g. 200 characters leaves 56; empty text is
		// handled in afterTextChanged, which resets the counter to 256.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (mTvTextCounter != null) {
				if (!TextUtils.isEmpty(s)) {
					int charCount = s.length();
					int charsLeft = MAX_CHARACTERS - charCount;
					mTvTextCounter.setText(String.valueOf(charsLeft));
				}			
			}
		}
	
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				if (mTvTextCounter != null) {
					mTvTextCounter.setText(String.valueOf(MAX_CHARACTERS));
				}
			}
		}		
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContextMenuVisibility(false);
		setContentView(R.layout.fragment_submit_tout);

		mTvTextCounter = (TextView) findViewById(R.id.tv_text_counter);
		mEtCaption = (EditText) findViewById(R.id.et_caption);

		mEtCaption.addTextChangedListener(mTextEditorWatcher);
		mEtCaption.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CHARACTERS) });

		mEtCaption.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the caption pauses the preview video; losing focus hides the keyboard.
				if (hasFocus) {
					if (mVideoFragment != null) {
						mVideoFragment.pause();
					}
				} else {
					hideKeyboard();
				}
			}
		});

		mThumbnailImage = (AsyncImageView) findViewById(R.id.selected_thumbnail);
		mThumbnailImage.setImageDrawable(getResources().getDrawable(R.drawable.video_play_icon));
		
		mThumbnailLayout = (RelativeLayout) findViewById(R.id.thumbnail_layout);
		mThumbnailLayout.setOnClickListener(this);

		mPrivacyLayout = (RelativeLayout) findViewById(R.id.view_extra_settings); 
		mPrivacyLayout.setOnClickListener(this);

		mCategorySelectorLayout = (RelativeLayout) findViewById(R.id.submit_category_selector);
		mCategorySelectorLayout.setOnClickListener(this);

		mSelectedCategoryCount = (TextView) findViewById(R.id.selected_categories_count);
		mPrivacyIcon = (ImageView) findViewById(R.id.ic_private);
		mPrivateText = (TextView) findViewById(R.id.txt_private);
		mLoadingLayout = (LinearLayout) findViewById(R.id.submit_loading_layout);

	}

	/**
	 * Needs the views found in onCreate, so it must run after it. It fills the caption and
	 * counter, then rebuilds the category list and the privacy row.
	 */
	protected void populateViews() {
		if (mDescription != null) {
			mEtCaption.setText(mDescription);
			mTvTextCounter.setText(""+(MAX_CHARACTERS - mDescription.length()));
		}
		
		if(mCategories != null && mCategories.length() > 0) {
			selectedCategories = new ArrayList<String>();
			// Splits on commas and drops "null" entries: "a,null,b," gives [a, b], since the
			// tokenizer skips the empty piece after the trailing comma.
			StringTokenizer st = new StringTokenizer(mCategories,",");
			while(st.hasMoreTokens()) {
				String cat = st.nextToken();
				if(!cat.equals("null")){
					selectedCategories.add(cat);
				}
			}
		}
		
		// When mCategories is null or empty, any earlier list and count stay as they were.
		if (selectedCategories != null) {
			mSelectedCategoryCount.setText("" + selectedCategories.size());
		}
		handleToutPrivacy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.form, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem nextMenuItem = menu.findItem(R.id.action_submit);
		if (nextMenuItem != null) {
			mSubmitActionView = nextMenuItem.getActionView();
			// The submit action's view is rebuilt with the menu, so its click listener is set here
			// each time the menu is prepared.
			mSubmitActionView.setOnClickListener(this);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_RESULT_CATEGORY_SELECTION: {
				// Only an OK result with a list replaces the choices; cancelling keeps the
				// previous selection.
				if ((resultCode == RESULT_OK) && (data != null)) {	
					ArrayList<String> categories = data.getStringArrayListExtra(CATEGORIES);
					if (categories != null) {
						selectedCategories = categories;
						mSelectedCategoryCount.setText("" + selectedCategories.size());
					}
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}  

	@Override
	public void onActivityRunning() {
		// The event bus is subscribed only between onActivityRunning and onActivityPausing.
		getEventBus().register(this);
	}

	@Override
	public void onActivityPausing() {
		getEventBus().unregister(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit_category_selector) {
			Intent categorySelector = new Intent(BaseSubmitActivity.this, CategorySelectionActivity.class);
			if (selectedCategories != null) {
				categorySelector.putStringArrayListExtra(CATEGORIES, selectedCategories);
			}
			// Above API 15 the screen opens with a slide animation passed as an options bundle;
			// older versions use the default transition.
			if (Build.VERSION.SDK_INT > 15) {
				Bundle bundle = ActivityOptions.makeCustomAnimation(BaseSubmitActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_from_left).toBundle();
				startActivityForResult(categorySelector, ACTIVITY_RESULT_CATEGORY_SELECTION, bundle);
			} else {
				startActivityForResult(categorySelector, ACTIVITY_RESULT_CATEGORY_SELECTION);
			}
		}  else  if (v.getId() == R.id.view_extra_settings) {

			if (isPrivate){
				isPrivate = false;
			} else {
				isPrivate = true;
			}
			// Redraws the icon and label after each toggle.
			handleToutPrivacy();
		}
	}

		
	private void handleToutPrivacy() {
		if (isPrivate) {
			mPrivacyIcon.setImageResource(R.drawable.ic_lock);
			mPrivateText.setText(getString(R.string.txt_private));
		} else {
			mPrivacyIcon.setImageResource(R.drawable.ic_unlock);
			mPrivateText.setText(getString(R.string.txt_make_tout_private));
		}

	}

	protected void hideKeyboard() {
		Activity activity = getActivity();
		if (activity != null && mEtCaption != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mEtCaption.getWindowToken(), 0);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(@NotNull Bundle outState) {
		// The draft is written to preferences before the superclass saves state, so it outlives
		// the process.
		saveToPref();
		super.onSaveInstanceState(outState);
	}
	
	// Returns the Tout's privacy setting as "private" or "public"
	protected String isToutPrivate() {
		return isPrivate ? "private" : "public";
	}

	protected String getToutDescription() {
		String caption = null;
		if (mEtCaption != null) {
			Editable editable = mEtCaption.getText();
			if(editable != null) {
				caption = editable.toString();
			}
		}
		return caption;	
	}
	/**
	 * Joins the choices with a trailing comma, e.g. [a, b] gives "a,b,", the same form
	 * populateViews parses; returns null when nothing is chosen.
	 */
	protected String getSelectedCategories() {
		String s = null;
		if (selectedCategories != null && selectedCategories.size() > 0) {
			int size = selectedCategories.size();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < size; i++) {
				builder.append(selectedCategories.get(i));
				builder.append(",");
			}
			s = builder.toString();
		}
		return s;	
	}
	public static void removeAllFromPref() {
		String[] keys = { TOUT_THUMBNAIL_CHANGED, TOUT_THUMBNAIL_PATH, TOUT_SELECTED_CATEGORIES, TOUT_IS_PRIVATE, TOUT_CAPTION, TOUT_THUMBNAIL_POSITION };
		ToutUtil.deleteFromPreferences(keys);
	}
	
	public static void removeSpecificKeysFromPref(String[] keys) {
		ToutUtil.deleteFromPreferences(keys);
	}

	protected void saveToPref() {
		// An empty caption is not written, so any caption stored earlier stays.
		if (mEtCaption != null && !TextUtils.isEmpty(mEtCaption.getText().toString())){
			ToutUtil.writeToPreferences(TOUT_CAPTION, mEtCaption.getText().toString());
		}
		// Thumbnail path and flag are written only after the thumbnail changed.
		if(isThumbnailChanged) {
			ToutUtil.writeToPreferences(TOUT_THUMBNAIL_PATH, mChangedThumbnailUrl);
			ToutUtil.writeToPreferences(TOUT_THUMBNAIL_CHANGED, "true");
		}
		if (selectedCategories != null) {
			int size = selectedCategories.size();
			if(size > 0) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < size; i++) {
					builder.append(selectedCategories.get(i));
					builder.append(",");
				}
				ToutUtil.writeToPreferences(TOUT_SELECTED_CATEGORIES, builder.toString());
			}
			
		}
		if(customThumbnailPosition > -1) {
			ToutUtil.writeToPreferences(TOUT_THUMBNAIL_POSITION,customThumbnailPosition);
		}
		// Privacy is always written, as the text "true" or "false".
		ToutUtil.writeToPreferences(TOUT_IS_PRIVATE, isPrivate ? "true":"false");
	}
	
	/**
	 * Deletes the stored draft before finishing, then plays the reverse slide.
	 */
	protected void finishTheActivity() {
		removeAllFromPref();
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
	
		
	}
	protected void showLoadingLayout(boolean shouldShowLoadingLayout) {
		if(shouldShowLoadingLayout) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			// isLoading mirrors the loading overlay's visibility.
			isLoading = true;

		} else {
			mLoadingLayout.setVisibility(View.GONE);
			isLoading = false;

		}
	}
	/**
	 * Sets the result on getActivity() and finishes it; nothing happens when that is null, and
	 * unlike the no-argument version the draft keys are not deleted.
	 */
	protected void finishTheActivity(boolean shouldReturnSuccess) {
		Activity activity = this.getActivity();
		if(activity != null) {
			if(shouldReturnSuccess) {
				activity.setResult(RESULT_OK);
			} else {
				activity.setResult(RESULT_CANCELED);
			}
			activity.finish();
		}
	}
}
