/*
 * Lets the user place, edit, delete and save a single text overlay on top of a video shown by
 * VisualSegmentsVideoFragment. User input flows from the heading and sub-heading edit texts,
 * through text watchers, into the TextOverlay model held by the first TextOverlayLayout in
 * textOverlayArrayList, and is also posted on the EventBus. The stored overlay comes back from the
 * content provider, or from the saved instance state, once the fragment reports its video
 * duration. Saving and deleting are posted to a Handler, which runs provider inserts, updates and
 * deletes on the main thread. Keyboard, focus and back-press handling decide when an overlay with
 * an empty heading is dropped and when to ask before discarding unsaved changes.
 */
package com.calrilin.composition.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.calrilin.R;
import com.calrilin.app.bus.RemoveTextoverlayEvent;
import com.calrilin.app.bus.TextOverlayEvent;
import com.calrilin.app.bus.TextOverlayHeaderUpdateEvent;
import com.calrilin.app.bus.TextOverlaySubHeaderUpdateEvent;
import com.calrilin.app.bus.TextOverlayWriteToDiskEvent;
import com.calrilin.app.dialog.TextoverlayDiscardDataConfirmationDialog;
import com.calrilin.auth.SessionManager;
import com.calrilin.composition.fragment.VisualSegmentsVideoFragment;
import com.calrilin.core.widget.KeyboardEditText;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.TextOverlay;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Acts as listener for the video fragment, its own clicks, keyboard state of both editors, overlay
 * taps and the discard dialog, so most behaviour enters through these callbacks.
 */
public class TextOverlayActivity extends Activity implements VisualSegmentsVideoFragment.ListenerActivity, View.OnClickListener, KeyboardEditText.KeyboardListener, TextOverlayLayout.OnOverlayClickListener, TextoverlayDiscardDataConfirmationDialog.ListenerActivity {

    /**
     * Bundle key for the first overlay's model, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String TEXTOVERLAY_SAVE = "TEXTOVERLAY";
    private static final int DELAY_TO_FOCUS_EDIT_TEXT = 500; // milliseconds
    private static final int ANIMATION_DURATION = 450;
    /**
     * Serves both as the save debounce delay and as the threshold below which the playing time
     * snaps to zero in createTextOverlay.
     */
    private static final int DELAY_TO_WRITE_TO_DB = 250; // milliseconds

    private ImageButton mFabTextoverlay;
    private KeyboardEditText mHeading;
    private KeyboardEditText mSubHeading;

    /**
     * Every read uses index 0 only; an empty list means no overlay is on screen.
     */
    private final ArrayList<TextOverlayLayout> textOverlayArrayList = new ArrayList<>();
    private RelativeLayout activityRootView;
    private VisualSegmentsVideoFragment mVideoFragment;
    private EventBus eventBus;
    private long totalTime = 0;
    /**
     * Set by showKeyboard and cleared by hideKeyboard; while true, taps on the overlay do not open
     * the edit/delete options.
     */
    private boolean isKeyboardOpen = false;
    /**
     * Becomes true once an overlay is shown from provider data or saved state; the discard dialog
     * then leaves that overlay in place instead of removing it.
     */
    private boolean isLoadingFromDisk = false;
    /**
     * Non-null only between recreation and the first onVideoDurationChanged call, which consumes
     * it.
     */
    private TextOverlay mSavedTextOverlay = null;
    private LinearLayout editDeleteLayout;
    private RelativeLayout textOverlayBackground;
    private final Handler handler = new Handler();
    private TranslateAnimation translateAnimation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setActionBarTitleVisibility(false);
        initActionBar();
        setContentView(R.layout.activity_textoverlay);

        // On recreation the fragment manager restores the fragment, so it is looked up.
        if (savedInstanceState != null) {
            mVideoFragment = (VisualSegmentsVideoFragment) getFragmentManager().findFragmentByTag(VisualSegmentsVideoFragment.TAG);
            // The restored overlay is not shown here; onVideoDurationChanged builds its layout
            // later.
            mSavedTextOverlay = savedInstanceState.getParcelable(TEXTOVERLAY_SAVE);
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            mVideoFragment = VisualSegmentsVideoFragment.newInstance();
            // Only set on a fresh fragment; a restored fragment keeps whatever state the fragment
            // manager restored.
            mVideoFragment.setHideBottomBar(true);
            ft.replace(R.id.text_segment_video_container, mVideoFragment, VisualSegmentsVideoFragment.TAG);
            ft.commit();
        }

        mFabTextoverlay = (ImageButton) findViewById(R.id.btnTxtOverlay);
        mFabTextoverlay.setOnClickListener(this);

        mHeading = (KeyboardEditText) findViewById(R.id.headingEditText);
        mHeading.addTextChangedListener(headerTextWatcher);
        mHeading.setOnKeyboardListener(this);

        mSubHeading = (KeyboardEditText) findViewById(R.id.subHeadingEditText);
        mSubHeading.addTextChangedListener(subHeaderTextWatcher);
        mSubHeading.setOnKeyboardListener(this);
        mSubHeading.setOnEditorActionListener(editorActionListener);

        textOverlayBackground = (RelativeLayout) findViewById(R.id.text_overlay_background);
        edtTxtLayout = (LinearLayout) findViewById(R.id.edtTxtLayout);
        // The tag lookup can return null, in which case totalTime stays 0 until createTextOverlay
        // reads it again.
        if (mVideoFragment != null) {
            totalTime = mVideoFragment.getTotalDuration();
        }
        activityRootView = (RelativeLayout) findViewById(R.id.textoverlay_activity_root);
        // A tap on the background reaches onClick, which deselects a selected overlay.
        activityRootView.setOnClickListener(TextOverlayActivity.this);

        // Logs a custom analytics event tagged with the session's user id each time the activity
        // is created.
        Answers.getInstance().logCustom(new CustomEvent("add_textoverlay")
                .putCustomAttribute("username", SessionManager.getInstance().getUserId()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mVideoFragment != null) {
            mVideoFragment.setThumbnail();
        }

        // Registration here pairs with the unregister in onPause, so events are only delivered
        // while resumed.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        registerGlobalFocusChange();
        // Resuming always starts with the keyboard and editor hidden.
        hideKeyboardAndEditTexts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
        // Removing the listener keeps each resume from adding a second copy of it.
        activityRootView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
        hideKeyboardAndEditTexts();
    }

    @Override
    public void onBackPressed() {
        // Only an overlay whose model is flagged as changed asks for confirmation; saving clears
        // that flag.
        if (shouldShowConfirmationLogic()) {
            TextoverlayDiscardDataConfirmationDialog.newInstance()
                    .show(getFragmentManager(), TextoverlayDiscardDataConfirmationDialog.TAG);
        } else {
            hideKeyboardAndEditTexts();
            finishTheActivity();
            super.onBackPressed();
        }
    }

    /**
     * Returns false for an empty list, so back simply finishes when there is no overlay.
     */
    private boolean shouldShowConfirmationLogic() {
        return textOverlayArrayList.size() >= 1 &&
                textOverlayArrayList.get(0).getTextOverlay().isChanged();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveMenuItem = menu.findItem(R.id.category_save);
        if (saveMenuItem != null) {
            View saveActionView = saveMenuItem.getActionView();
            // The save item is an action view, so its clicks go to onClick, which matches them by
            // R.id.category_save, rather than to onOptionsItemSelected.
            saveActionView.setOnClickListener(this);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // With no overlay the key is absent, so after recreation mSavedTextOverlay is null and the
        // provider is queried instead.
        if (textOverlayArrayList.size() > 0) {
            outState.putParcelable(TEXTOVERLAY_SAVE, textOverlayArrayList.get(0).getTextOverlay());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onVideoDurationChanged(long totalDuration) {
        // The overlay saved before recreation is shown once; every other duration change starts
        // a new reload of the stored overlay from the provider.
        if (mSavedTextOverlay != null) {
            // Both paths end in createTextOverlayFromDisk, which reads the fragment's total
            // duration.
            createTextOverlayFromDisk(mSavedTextOverlay);
            mSavedTextOverlay = null;
        } else {
            new LoadTextOverlayFromDiskAsyncTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnTxtOverlay) {
            // A disabled button means an overlay already exists, so the user gets a message
            // instead of a second overlay.
            if (mFabTextoverlay.isEnabled()) {
                createTextOverlay();
            } else {
                Toast.makeText(this, "You can only created one text overlay per video",
                        Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.category_save) {
            // The write is posted with a delay, so it runs only after finishTheActivity has been
            // called.
            saveTextoverlay();
            finishTheActivity();
        } else if (v.getId() == R.id.text_overlay_edit) {
            editTextoverlay();
        } else if (v.getId() == R.id.text_overlay_delete) {
            deleteTextoverlay();
        } else if (v.getId() == R.id.textoverlay_activity_root
                && textOverlayArrayList.size() > 0
                && textOverlayArrayList.get(0).isOverlaySelected()) {
            hideEditDeleteLayout();
            textOverlayArrayList.get(0).setOverlaySelectedState(false);
        }
    }

    @Override
    public void onOverlayClicked(int position) {
        // Taps are ignored while the keyboard is open, when there is no overlay, and when the
        // overlay is already selected.
        if (!isKeyboardOpen && textOverlayArrayList.size() > 0) {
            if (!textOverlayArrayList.get(0).isOverlaySelected()) {
                editDeleteLayout = (LinearLayout) findViewById(R.id.text_overlay_edit_delete_layout);
                editDeleteLayout.setVisibility(View.VISIBLE);
                editDeleteLayout.invalidate();
                // Removing any pending run first keeps repeated taps from stacking slide-in
                // animations.
                handler.removeCallbacks(ShowEditDeleteOptions);
                // The runnable reads editDeleteLayout's height for its start offset, so it runs
                // after a delay rather than straight after the layout becomes visible.
                handler.postDelayed(ShowEditDeleteOptions, 300);
                textOverlayArrayList.get(0).setOverlaySelectedState(true);

                Button editButton = (Button) editDeleteLayout.findViewById(R.id.text_overlay_edit);
                Button deleteButton = (Button) editDeleteLayout.findViewById(R.id.text_overlay_delete);

                editButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);

                if (mVideoFragment != null) {
                    // Playback is paused while the edit and delete options are shown.
                    mVideoFragment.pause();
                }
            }
        }
    }

    private void createTextOverlay() {
        totalTime = mVideoFragment.getTotalDuration();
        long currentlyPlayingTime = mVideoFragment.getCurrentPlayingTime();
        // Positions under 250 ms snap to the start; for example, 120 ms becomes 0.
        if (currentlyPlayingTime < DELAY_TO_WRITE_TO_DB) {
            currentlyPlayingTime = 0;
        }

        // Requires a video longer than 3000 ms with more than 3000 ms left after the position; for
        // example, total 10000 and position 8000 leave 2000 ms, so the toast is shown instead.
        if (totalTime > 3000 && totalTime - currentlyPlayingTime > 3000) {
            mVideoFragment.pause();
            showKeyboard();
            TextOverlayLayout textoverlayLayout = new TextOverlayLayout(this, currentlyPlayingTime, totalTime);
            textoverlayLayout.setOnOverlayClickListener(this);

            //Reset the heading and sub-heading.
            mHeading.setText("");
            mSubHeading.setText("");

            // The background only ever holds the one layout being edited.
            textOverlayBackground.removeAllViews();
            textOverlayBackground.addView(textoverlayLayout);
            textOverlayArrayList.add(textoverlayLayout);
            disableFAB();
        } else {
            Toast.makeText(this, "Video needs be at least 3 seconds to add Textoverlay",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void createTextOverlayFromDisk(TextOverlay textOverlay) {
        TextOverlayLayout textoverlayLayout = new TextOverlayLayout(this, textOverlay,
                mVideoFragment.getTotalDuration());
        textoverlayLayout.setOnOverlayClickListener(this);
        textOverlayBackground.removeAllViews();
        textOverlayBackground.addView(textoverlayLayout);
        textOverlayBackground.postInvalidate();
        // Clearing before adding leaves the list holding exactly this layout.
        textOverlayArrayList.clear();
        textOverlayArrayList.add(textoverlayLayout);
        isLoadingFromDisk = true;
        disableFAB();
    }

    private void editTextoverlay() {
        if (textOverlayArrayList.size() > 0) {
            // Both values are read before setText, whose watchers write into the same model.
            String heading = textOverlayArrayList.get(0).getTextOverlay().getHeading();
            String subHeading = textOverlayArrayList.get(0).getTextOverlay().getSubtitle();
            hideEditDeleteLayout();
            showKeyboard();
            // Setting the text fires the watchers, which write the same values back into the model
            // and post header and sub-header update events.
            mHeading.setText(heading);
            mSubHeading.setText(subHeading);
        }
    }

    private void deleteTextoverlay() {
        // The on-screen overlay goes away at once, while the provider delete is posted to run
        // after the current click finishes.
        removeTextoverlay();
        handler.post(DeleteTextOverlay);
    }

    private void saveTextoverlay() {
        if (textOverlayArrayList.size() > 0) {
            // Removing the pending write before re-posting it debounces saves: several calls
            // within 250 ms give one write.
            handler.removeCallbacks(WriteTextOverlayToDisk);
            handler.postDelayed(WriteTextOverlayToDisk, DELAY_TO_WRITE_TO_DB);
        }
    }

    private void shouldTextoverlayBeRemoved() {
        // An overlay whose heading is null or empty is dropped; for example, a heading of ""
        // removes it and re-enables the button, whatever the sub-heading holds.
        if (textOverlayArrayList.size() != 0) {
            String heading = textOverlayArrayList.get(0).getTextOverlay().getHeading();
            if (heading != null) {
                if (heading.length() < 1) {
                    removeTextoverlay();
                    enableFAB();
                }
            } else {
                removeTextoverlay();
                enableFAB();
            }
        }
    }

    private void removeTextoverlay() {
        if (textOverlayArrayList.size() > 0) {
            // The removal event is posted only when an overlay existed, but the view cleanup and
            // button reset below run either way.
            EventBus.getDefault().post(new RemoveTextoverlayEvent());
        }

        hideEditDeleteLayout();
        textOverlayArrayList.clear();
        textOverlayBackground.removeAllViews();
        mFabTextoverlay.setEnabled(true);
    }

    private void hideEditDeleteLayout() {
        // The layout is looked up on the first overlay tap, so it is null until then.
        if (editDeleteLayout != null) {
            editDeleteLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void enableFAB() {
        mFabTextoverlay.setEnabled(true);
    }

    private void disableFAB() {
        mFabTextoverlay.setEnabled(false);
    }

    /**
     * Container of the heading and sub-heading editors, assigned in onCreate; showKeyboard and
     * hideKeyboardAndEditTexts toggle its visibility.
     */
    private LinearLayout edtTxtLayout;

    private void setEdtTxtLayoutVisibility(int visibility) {
        edtTxtLayout.setVisibility(visibility);
    }

    //==============================================================
    //  Event Bus
    //==============================================================

    public void onEvent(TextOverlayWriteToDiskEvent event) {
        // Other components can request a save through the bus, using the same debounce as the save
        // button.
        saveTextoverlay();
    }

    public void onEvent(TextOverlayEvent event) {
        if (textOverlayArrayList.size() > 0) {
            // WriteTextOverlayToDisk posts this event with the model it just wrote, so a save also
            // arrives here and sets that model back on the layout.
            textOverlayArrayList.get(0).setTextOverlay(event.getTextOverlay());
        }
    }

    //==============================================================
    //  Key Board Listener
    //==============================================================

    @Override
    public void onStateChanged(KeyboardEditText keyboardEditText, boolean showing) {
        // Closing the keyboard drops an overlay with an empty heading and hides the editor.
        if (showing == false) {
            shouldTextoverlayBeRemoved();
            setEdtTxtLayoutVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDialogPositiveClick(TextoverlayDiscardDataConfirmationDialog dialog) {
        hideKeyboardAndEditTexts();
        // Only an overlay created in this session is removed on discard; one shown from provider
        // data or saved state stays, and no provider row is deleted.
        if (!isLoadingFromDisk) {
            removeTextoverlay();
        }
        finishTheActivity();
        super.onBackPressed();
    }

    @Override
    public void onDialogNegativeClick(TextoverlayDiscardDataConfirmationDialog dialog) {
    }

    //==============================================================
    //  Code to handle loading from disk
    //==============================================================

    private class LoadTextOverlayFromDiskAsyncTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs off the main thread and selects rows of the TextOverlay table whose tout_id is
            // 'unknown'.
            Cursor result = getContentResolver().query(ToutContentProvider.getTableUri("TextOverlay"), null, "tout_id= 'unknown'", null, null);
            return result;
        }

        @Override
        protected void onPostExecute(Cursor data) {
            super.onPostExecute(data);
            // onPostExecute runs on the main thread, so building views is allowed here; the cursor
            // is closed on both the non-empty path, inside loadData, and the empty path.
            if (data != null && data.getCount() > 0) {
                loadData(data);
            } else if (data != null) {
                data.close();
            }
        }
    }

    private void loadData(Cursor data) {
        // Only the first row is used, even when several rows match.
        data.moveToFirst();
        TextOverlay textOverlay = new TextOverlay().inflateFromCursor(data);
        createTextOverlayFromDisk(textOverlay);
        data.close();
    }

    //==============================================================
    //  Methods to handle keyboard appearing and disappearing
    //==============================================================

    private void setActionBarTitleVisibility(boolean isVisible) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Enables the up affordance and hides the logo and badge views when present.
            actionBar.setDisplayHomeAsUpEnabled(true);
            View logo = findViewById(R.id.iv_action_bar_logo);
            View badge = findViewById(R.id.iv_action_bar_badge);

            if (logo != null) {
                logo.setVisibility(View.INVISIBLE);
            }

            if (badge != null) {
                badge.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void hideKeyboardAndEditTexts() {
        hideKeyboard();
        setEdtTxtLayoutVisibility(View.INVISIBLE);
    }

    private void showKeyboard() {
        setEdtTxtLayoutVisibility(View.VISIBLE);
        // The container takes focus at once, and the heading takes it 500 ms later.
        edtTxtLayout.requestFocus();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHeading != null) {
                    mHeading.requestFocus();
                }
            }
        }, DELAY_TO_FOCUS_EDIT_TEXT);
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to show even though no edit text has focus yet.
        im.showSoftInput(edtTxtLayout, InputMethodManager.SHOW_FORCED);
        isKeyboardOpen = true;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of any view in the window works here; the sub-heading editor is used.
        imm.hideSoftInputFromWindow(findViewById(R.id.subHeadingEditText).getWindowToken(), 0);
        isKeyboardOpen = false;
        if (textOverlayArrayList.size() > 0) {
            // Hiding the keyboard also clears the overlay's selected state.
            textOverlayArrayList.get(0).setOverlaySelectedState(false);
        }
    }

    private void registerGlobalFocusChange() {
        activityRootView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
    }

    //Hide the editor when focus moves to anything other than an EditText or LinearLayout
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            //These are the elements allowed to get the focus.
            if (!(newFocus instanceof EditText) && !(newFocus instanceof LinearLayout)) {
                shouldTextoverlayBeRemoved();
                hideKeyboardAndEditTexts();
            }
        }
    };

    //==============================================================
    //  Implementation of TextWatchers
    //==============================================================

    private final TextWatcher headerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke writes the heading into the overlay's model when one exists, and the
            // update event is posted even when the list is empty.
            if (textOverlayArrayList.size() != 0) {
                textOverlayArrayList.get(0).getTextOverlay().setHeading(s.toString());
            }
            EventBus.getDefault().post(new TextOverlayHeaderUpdateEvent(s));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher subHeaderTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirrors the heading watcher for the sub-heading, through setSubtitle and its own
            // event.
            if (textOverlayArrayList.size() != 0) {
                textOverlayArrayList.get(0).getTextOverlay().setSubtitle(s.toString());
            }
            EventBus.getDefault().post(new TextOverlaySubHeaderUpdateEvent(s));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The Done action on the sub-heading closes the editor and drops the overlay if its
            // heading is empty.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardAndEditTexts();
                shouldTextoverlayBeRemoved();
                if (textOverlayArrayList.size() > 0) {
                    textOverlayArrayList.get(0).setOverlaySelectedState(false);
                }
            }
            // Returning false leaves the editor action to the default handling as well.
            return false;
        }
    };

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Expects the action bar to carry a custom view containing view_action_bar; tapping it
            // behaves like back.
            RelativeLayout actionBarView = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.view_action_bar);
            actionBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    private void finishTheActivity() {
        finish();
        // The transition override follows finish so the slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    private final Runnable ShowEditDeleteOptions = new Runnable() {
        @Override
        public void run() {
            // Slides the options in from one layout height above their place with an overshoot;
            // for example, a height of 120 px starts the animation at -120.
            translateAnimation = new TranslateAnimation(0, 0, -editDeleteLayout.getHeight(), 0);
            translateAnimation.setDuration(ANIMATION_DURATION);
            translateAnimation.setInterpolator(new OvershootInterpolator());
            editDeleteLayout.startAnimation(translateAnimation);
        }
    };

    private final Runnable WriteTextOverlayToDisk = new Runnable() {
        @Override
        public void run() {
            Cursor cursor = getApplication().getContentResolver()
                    .query(TextOverlay.getTableUri(), new String[]{"count(*)"}, "tout_id= 'unknown'", null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int count = cursor.getInt(0);
                // No matching row means the overlay is inserted; otherwise every matching row is
                // updated with the same values.
                if (count == 0) {
                    if (textOverlayArrayList.size() > 0) {
                        TextOverlay addedToDisk = textOverlayArrayList.get(0).getTextOverlay();
                        // The event carries the model before the provider call, and this activity
                        // receives it through its own subscriber.
                        EventBus.getDefault().post(new TextOverlayEvent(addedToDisk));
                        ContentValues contentValues = addedToDisk.getContentValues();
                        getApplication().getContentResolver().insert(TextOverlay.getTableUri(), contentValues);
                        // Clearing the changed flag after the write stops the back button from
                        // asking for confirmation.
                        addedToDisk.setChanged(false);
                    }
                } else {
                    if (textOverlayArrayList.size() > 0) {
                        TextOverlay updateToDisk = textOverlayArrayList.get(0).getTextOverlay();
                        EventBus.getDefault().post(new TextOverlayEvent(updateToDisk));
                        ContentValues contentValues = updateToDisk.getContentValues();
                        getApplication().getContentResolver().
                                update(TextOverlay.getTableUri(), contentValues, "tout_id= 'unknown'", null);
                        updateToDisk.setChanged(false);
                    }
                }

            }

            if (cursor != null) {
                cursor.close();
            }
        }
    };

    private final Runnable DeleteTextOverlay = new Runnable() {
        @Override
        public void run() {
            // Deletes every row whose tout_id is 'unknown', so nothing is reloaded the next time
            // the duration changes.
            getApplication().getContentResolver()
                    .delete(TextOverlay.getTableUri(), "tout_id= 'unknown'", null);
        }
    };
}
