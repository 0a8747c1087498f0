package com.calrilin.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.core.util.Logger;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.core.widget.ListImageButton;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.QueueManager;

import java.io.File;
import java.util.Locale;

/**
 * {@link QueueItemView} is an custom view that is inflated via xml
 * and used to show data information for a single {@link QueueItem}.
 *
 */
public class QueueItemView extends RelativeLayout implements View.OnClickListener {

	public final static String TAG = QueueItemView.class.getSimpleName();
	
	/**
	 * Used to theme both dialogs; set only by the three-argument constructor, which the others
	 * call.
	 */
	private Context   mContext 		= null;	
	private QueueItem mQueueItem  	= null;
	
	// Initial flag if this class is "ready"
	private boolean   mInitialized  = false;
	
	private AsyncImageView       mImageView   	  = null;
	private ProgressBar       mProgressBar 	  = null;
	private TextView          mTitleTextView  = null;
	private TextView          mTagTextView    = null;
	private TextView		  mStatusTextView = null;
	private ListImageButton   mButtonMenuOverflow	  = null;
	private View			  mPlayButton	  = null;

	/**
	 * Holds only the overflow menu, so onDetachedFromWindow can cancel it before the window goes
	 * away.
	 */
	private AlertDialog 	  mAlert 		  = null;
	
	
	public QueueItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public QueueItemView(Context context) {
		this(context, null);
	}
	
	public QueueItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onDetachedFromWindow() {

		// If alert is showing, dismiss it
		if(mAlert != null && mAlert.isShowing()) {
			mAlert.cancel();
		}
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Children exist only after inflation. mInitialized is set before bindData, so an item set
	 * earlier is shown here and later setQueueItem calls bind at once.
	 */
	@Override
	public void onFinishInflate() {		
		initViews();
		mInitialized = true;
		bindData();
		super.onFinishInflate();
	}
	
	/**
	 * Add the {@link QueueItem} to this view and show the data of it.
	 * If {@link QueueItemView#onFinishInflate()} has already been called,
	 * the data is shown right away.
	 * @param queueItem
	 */
	public void setQueueItem(final QueueItem queueItem) {
		mQueueItem = queueItem;
		
		// This is necesary, in case when we call this method
		// after inflating the view from xml
		// onFinishInflate() will not be called
		// since it has been inflated previously
		// See ListView example
		if (mInitialized) {			
			bindData();
		}
	}
	
	private void initViews() {
		mButtonMenuOverflow	= (ListImageButton)	 findViewById(R.id.button_menu_overflow);
		mImageView 		= (AsyncImageView) findViewById(R.id.iv_queueitem_thumbnail);
		mProgressBar 	= (ProgressBar) findViewById(R.id.pb_queueitem_progressbar);
		mTitleTextView 	= (TextView)    findViewById(R.id.tv_queueitem_title_text);
		mTagTextView 	= (TextView)    findViewById(R.id.tv_queueitem_tag_text);
		mStatusTextView = (TextView) 	findViewById(R.id.tv_queueitem_status_text);
		mPlayButton = findViewById(R.id.button_play);
	}

	/**
	 * Get the queue item from {@link #mQueueItem} and show it to UI
	 */
	private void bindData() {
		// With no item, the view keeps whatever was bound last.
		if(mQueueItem != null) {
			final String imageUrl = mQueueItem.getThumbnailFilename();

			Logger.i("QueueItemAdapter", "Video filename: " + mQueueItem.getVideoFilename());
			
			// Show the thumbnail if there is one,
			// else load the image from the video file,
			// otherwise set a default image
			if (!TextUtils.isEmpty(imageUrl)) {
				mImageView.fetch(imageUrl, R.drawable.video_play_icon);
			} else if (!TextUtils.isEmpty(mQueueItem.getVideoFilename())) {
				String thumbnailPath = mQueueItem.getVideoFilename().replace("file:///", "/");
				mImageView.fetch(thumbnailPath, R.drawable.video_play_icon);
			} else {
				mImageView.setImageResource(R.drawable.video_play_icon);
			}


			// The play button responds only once processing is complete. Otherwise it is hidden
			// but still takes its layout space, and its click listener is cleared.
			if(mQueueItem.isVideoProcessingComplete()) {
				mPlayButton.setVisibility(View.VISIBLE);
				mPlayButton.setOnClickListener(this);
			} else {
				mPlayButton.setVisibility(View.INVISIBLE);
				mPlayButton.setOnClickListener(null);
			}

			mTitleTextView.setText(mQueueItem.getToutDescription());
			
			final long duration = mQueueItem.getVideoDuration();
			
			// Duration is in milliseconds: 4500 becomes "4.5s". Locale.US keeps the decimal point
			// whatever the device locale.
			final float seconds = (float)duration / 1000f;
			mTagTextView.setText(String.format(Locale.US, "%.1fs", seconds));

			// After all, set status text to show to UI
			if (getResources() != null) {
				// Falls back to the pending label when the status label resource is empty.
				String status = getResources().getString(mQueueItem.getProgressStatus().LabelResourceId);
				if(TextUtils.isEmpty(status)) {
					status = getResources().getString(R.string.txt_queue_pending);
				}
				mStatusTextView.setText(status);				
			}

			mButtonMenuOverflow.setOnClickListener(this);
			
			final int progress = mQueueItem.getProgress();
			
			// Set indeterminate as true
			// only if :
			// - progress == 0
			// - mQueueItem has status ItemStatus.PROCESSING			
			final boolean indeterminateStatus = progress == 0 && mQueueItem.getProgressStatus() == QueueItem.ItemStatus.PROCESSING;
			mProgressBar.setIndeterminate(indeterminateStatus);
			mProgressBar.setProgress(progress);
		} 
	}




	/**
	 * Show a dialogue to confirm deletion of the entry.
	 */
	private void showDeleteDialog() {
		//Alert to confirm deletion
		final AlertDialog.Builder deleteDialog = new  AlertDialog.Builder( new ContextThemeWrapper(mContext, R.style.Tout_Style_Menu_Dialog));
        
        deleteDialog.setIcon(null);
        deleteDialog.setTitle(R.string.tout_confirm_delete);
        deleteDialog.setMessage(R.string.tout_confirm_delete_message);
        
        deleteDialog.setPositiveButton( getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes whatever item is bound when OK is tapped, which can differ from the one
				// shown when the dialog opened if the view was rebound.
				QueueManager.getInstance().deleteItemFromQueue(mQueueItem);
			}
		});
        
        deleteDialog.setNegativeButton( getResources().getString(android.R.string.no), null);
        
		AlertDialog deleteAlertDialog = deleteDialog.create();
		deleteAlertDialog.show();
	}





	@Override
	public void onClick(View v) {
		if(v == mPlayButton) {
			boolean videoPlayed = false;
			try {
				File processedVideoFile = new File(Uri.parse(mQueueItem.getVideoFilename()).getPath());
				// A missing or empty file has length 0, so no player starts and the toast is
				// shown.
				if (processedVideoFile.length() > 0) {
					Uri processedVideoFileUri = Uri.fromFile(processedVideoFile);
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(processedVideoFileUri , "video/*");
					getContext().startActivity(i);
					videoPlayed = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(!videoPlayed && getContext() != null) {
				Toast.makeText(getContext(), "Failed to play video", Toast.LENGTH_SHORT).show();
			}
		}
		else if (v == mButtonMenuOverflow) {
			if (getResources() == null) {
				return;
			}
			// Create a dialog to show options
			final CharSequence[] items = {getResources().getString(R.string.lbl_delete)};
			final AlertDialog.Builder menuDialog   =    new   AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Tout_Style_Menu_Dialog));
			menuDialog.setCancelable(true);			
			menuDialog.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {					
					showDeleteDialog();
				}
			});
			mAlert = menuDialog.create();
			mAlert.show();
		}
	}
}
