/*
 * Builds up to eight candidate thumbnails from the unfinished composition's video segments and
 * lets the user choose one. onCreate reads either a preselected position or custom image details
 * from the extras, then starts AsyncGenerateThumbnail. That task loads the segment paths and
 * running durations in sequence order and grabs a frame at each of eight evenly spaced points.
 * Each frame is published to the UI thread, which appends it to thumbnailImages and shows it in
 * the matching imageViewList slot. The static isRunning flag, set in onResume and cleared in
 * onPause, stops both generation and display. mLoading blocks saving and back navigation while the
 * task runs, and onDestroy recycles the bitmaps.
 */
package com.calrilin.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.calrilin.R;
import com.calrilin.app.permission.PermissionPolicy;
import com.calrilin.app.permission.PermissionUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.provider.ToutContentProvider;

import java.util.ArrayList;

public class SelectThumbnailActivity extends BaseThumbnailActivity
{

    private static final String[] VISUAL_SEGMENT_PROJECTION = new String[]
            {
                    "_id",
                    "data_path",
                    "total_duration_ms"
            };

    /**
     * Index of the next image view slot to fill; it advances only when a published bitmap is
     * accepted, which keeps it equal to thumbnailImages' size.
     */
    private int currentCount = 0;
    /**
     * Static, so every instance shares it; the background loop reads it between frames.
     */
    private static boolean isRunning = false;
    /**
     * Running total of segment durations in ms, one entry per segment. Example: durations 3000 and
     * 5000 give [3000, 8000].
     */
    protected ArrayList <Integer> timeSum;
    protected ArrayList <String> dataPaths;
    private ArrayList <Bitmap> thumbnailImages;
    /**
     * -1 means no preselection; any other value is applied to the slider once generation ends.
     */
    private int selectedThumbnail = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkPermissions();
        isUploadRequired = true;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without this key
            // preselects the first thumbnail.
            int thumb = bundle.getInt("tout_thumbnail_position");
            if (thumb != -1 && thumb < 8)
            {
                selectedThumbnail = thumb;
            }
            else
            {
                // Reached when the position is -1 or 8 and above; the custom image then takes over
                // slot 0.
                customImageProvided = bundle.getBoolean("custom_image", false);
                customThumbnailUrl = bundle.getString("thumbnail");
                customPosterUrl = bundle.getString("poster");
            }
        }
        generateThumbnails();
        // Logs a custom analytics event tagged with the current user id.
        Answers.getInstance().logCustom(new CustomEvent("create_thumbnail")
                .putCustomAttribute("username", SessionManager.getInstance().getUserId()));

    }

    @Override
    protected void onResume(){
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onDestroy(){
        clearMemory();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while mLoading is set.
        if (!mLoading)
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
        }
    }

    private void generateThumbnails()
    {
        initThumbNails();
        // An existing list is kept, so the bitmaps already in it are not dropped here.
        if(thumbnailImages==null){
            thumbnailImages = new ArrayList<>();
        }
        // Set before the task starts; onResume may come after the background loop checks it.
        isRunning = true;
        // The task reads timeSum, dataPaths and the view lists of this instance, so it must start
        // after initThumbNails.
        new AsyncGenerateThumbnail().execute();
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.thumbnail_save)
        {
            if(!mLoading)
            {
                 if (isUploadRequired)
                {
                    // When slot 0 shows the custom image from the extras, the activity finishes
                    // without running the save-and-upload task.
                    if(customImageProvided && currentlySelectedThumbnailPosition == 0) {
                        finishTheActivity();
                        return;
                    }
                    new SaveImageToDiskAndUploadToS3().execute();
                }
            }
        }
        else
        {
            super.onClick(v);
        }
    }

    @Override
    protected void setSelectedStateForPosition(int position){
            // Positions with no generated bitmap yet are ignored, so a tap on an empty slot
            // changes nothing.
            if(position < thumbnailImages.size())
            {
                // With a custom image, slot 0 shows the image fetched from customThumbnailUrl, and
                // the first strip view shows it as well, instead of the generated frame.
                if(position == 0 && customImageProvided) {
                    mThumbnail.fetch(customThumbnailUrl);
                    slider.fetch(customThumbnailUrl);
                    imageViewList.get(0).fetch(customThumbnailUrl);
                }
                else{
                    mThumbnail.setImageBitmap(thumbnailImages.get(position));
                    slider.setImageBitmap(thumbnailImages.get(position));
                }
                currentlySelectedThumbnailPosition = position;
            }
    }

    private class AsyncGenerateThumbnail extends AsyncTask<Void,Bitmap,Void>
    {
        /**
         * Offset in ms inside the chosen segment, written by generateTimeStamps and read by the
         * frame loop.
         */
        private int timeStamp = 0;
        private String dataPath;
        /**
         * After the cursor loop it holds the sum of all segment durations, which is the basis of
         * the eight sample points.
         */
        private int totalDuration = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mSubmitScreen.setVisibility(View.VISIBLE);
            mLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            Cursor cursor = null;
            try
            {
                // Ordered by sequence_order so the running sums follow playback order.
                String selection = "delete_state" + "=0"
                         + " AND "+ "tout_uid" +"= 'unknown'";
                cursor = getContentResolver().query(
                        ToutContentProvider.getTableUri("VisualSegment"), VISUAL_SEGMENT_PROJECTION,
                        selection, null, "sequence_order" + " ASC");

                if(dataPaths == null){
                    dataPaths = new ArrayList<>();
                }
                if(timeSum == null){
                    timeSum = new ArrayList<>();
                }

                if (cursor != null && cursor.moveToFirst())
                {
                    do
                    {
                        String dataPath = cursor.getString(cursor.getColumnIndex("data_path"));
                        dataPaths.add(dataPath);
                        totalDuration+=cursor.getInt(cursor.getColumnIndex("total_duration_ms"));
                        timeSum.add(totalDuration);
                    }
                    while (cursor.moveToNext());
                }
                // Releases the cursor before the slow frame extraction; the finally block also
                // covers exceptions thrown before this point.
                if (cursor != null)
                {
                    cursor.close();
                }

                generateAsyncThumbnails();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            return null;
        }

        private void generateAsyncThumbnails(){
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try{
				// Produces at most eight frames and stops early as soon as isRunning turns false.
				for (int count = 0; count < 8 && isRunning; count++){

                    generateTimeStamps(count);
                    String temp = dataPath.replace("file://","");
                    retriever.setDataSource(temp);
                    // getFrameAtTime takes microseconds, so a 2000 ms offset becomes 2,000,000.
                    Bitmap original = retriever.getFrameAtTime(timeStamp*1000);
                    Bitmap thumb = resize(original);
                    // Only the bitmap returned by resize is published; the full-size frame is
                    // recycled right away.
                    original.recycle();
                    publishProgress(thumb);
                }
            }
            catch (OutOfMemoryError e)
            {
                System.gc();

                e.printStackTrace();
                Crashlytics.log(Log.ERROR, BaseThumbnailActivity.TAG, "Out of memory error while generating thumbnails on create");
            }
            catch (Exception e)
            {
                System.gc();

                e.printStackTrace();
                Crashlytics.log(Log.ERROR, BaseThumbnailActivity.TAG, "Exception while generating thumbnails on create");
            }
			finally{
				
                try {
                    // The retriever is released in every outcome, whether the loop completes,
                    // stops early or fails.
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                System.gc();
            }
        }

        // Maps the count-th of 8 evenly spaced points in the whole composition to a segment file and an offset within it
        private void generateTimeStamps(int count){

            // Integer target time for this count. Example: total 8000, count 3 gives 8000/8 =
            // 1000, times 3 = 3000. Against timeSum [3000, 8000], 3000 < 3000 fails, 3000 < 8000
            // holds at i = 1, so the second segment is chosen at offset 3000 - 3000 = 0. If no sum
            // exceeds the target, both fields keep their previous values.
            int averageDuration = ((totalDuration / 8)*count);
            for (int i=0; i< timeSum.size(); i=i+1){
                int timeStampTotal = timeSum.get(i);
                if (averageDuration < timeStampTotal){
                    if (i==0) {
                        timeStamp = averageDuration;
                        dataPath = dataPaths.get(i);

                    }
                    else{
                        timeStamp = averageDuration - timeSum.get(i - 1);
                        dataPath = dataPaths.get(i);
                    }
                    break;

                }
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... values)
        {
            super.onProgressUpdate(values);
            Bitmap bm = values[0];
            // The placeholder text is hidden once the first frame arrives.
            if(mDisplayText.getVisibility()==View.VISIBLE) {
                mDisplayText.setVisibility(View.GONE);
            }
            try
            {
                // Frames arriving while paused are dropped and not counted.
                if(isRunning) {
                    thumbnailImages.add(bm);

                    if (imageViewList.size() >= currentCount) {
                        AsyncImageView innerThumbnail = imageViewList.get(currentCount);
                        if (innerThumbnail != null && mThumbnail != null) {
                            innerThumbnail.setImageBitmap(bm);
                            // The first frame selects position 0 so the preview is filled
                            // immediately.
                            if (currentCount == 0) {
                                setSelectedStateForPosition(0);
                            }
                        }
                    }
                    currentCount++;
                }
            }
            catch (IndexOutOfBoundsException AIE){
                AIE.printStackTrace();
                Crashlytics.log(Log.ERROR, BaseThumbnailActivity.TAG, "ArrayOutOfBoundsException Displaying thumbnails on creation after they have been generated ");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, BaseThumbnailActivity.TAG, "Displaying thumbnails on creation after they have been generated ");
            }

        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            mSubmitScreen.setVisibility(View.INVISIBLE);
            // The preselected position is applied only after all frames are in, so the slider has
            // something to land on.
            if(selectedThumbnail != -1){
                setSliderToRequiredPosition(selectedThumbnail);
                slider.postInvalidate();
            }
            mLoading = false;

        }
    }
    
    /**
     * Recycles the bitmaps but leaves them in the list. It is only called when the screen is
     * destroyed.
     */
    private void clearThumbnails()
    {
        if (thumbnailImages != null)
        {
            int size = thumbnailImages.size();
            for (int i = 0; i < size; i++)
            {
                Bitmap bitmap = thumbnailImages.get(i);
                if (bitmap != null)
                {
                    bitmap.recycle();
                }
            }
        }
    }
	
	private void clearMemory()
    {
		clearThumbnails();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                // Uses the same guard and animation as onBackPressed.
                if (!mLoading)
                {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void checkPermissions() {

        // Without storage permission the activity sets a result and finishes.
        if (!PermissionPolicy.isStoragePermissionGranted()) {
          handlePermissions();
        }
    }

    private void handlePermissions() {
        // finish() only schedules closing; onCreate continues afterwards and still starts
        // thumbnail generation.
        PermissionUtil.showTheIdiotNotGrantingCameraRelatedPermissionToAVideoProcessingAppThatWeNeedCameraPermissions(this);
                Intent returnIntent = new Intent();
                 returnIntent.putExtra("PERM", "permissions");
                 // The early exit returns RESULT_OK with the extra "PERM" set to "permissions" in
                 // the result intent.
                 setResult(RESULT_OK,returnIntent);
                 finish();
     }
}
