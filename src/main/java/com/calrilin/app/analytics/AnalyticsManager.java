/*
 * A lazily built singleton that turns queue item state into event models and posts each one to the
 * analytics host through the request factory. Processing time is measured from a single start time
 * shared by all items, so processingStarted and processingFinished must be called in pairs. If two
 * processings overlap, both are timed from the later start.
 */
package com.calrilin.app.analytics;

import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.task.MultipartUploadVideoTask;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;
import com.calrilin.toutapiclient.core.request.model.AnalyticsModel;
import com.calrilin.toutapiclient.core.request.model.RawVideoProcessedModel;
import com.calrilin.toutapiclient.core.request.model.ToutPlayedModel;
import com.calrilin.toutapiclient.core.request.model.UploadStartedModel;
import com.calrilin.toutapiclient.core.request.model.UploadStoppedModel;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Sends the app's analytics events (plays, processing, uploads) to the events host, one POST per
 * event; nothing is done with the answer.
 */
public class AnalyticsManager {

	private static AnalyticsManager sInstance = null;

	/**
	 * Sizes are sent in kilobytes, rounded down by integer division.
	 */
	private static final int KB = 1024;

	/**
	 * Wall-clock milliseconds of the most recent processingStarted call.
	 */
	private long mProcessingStartTime = 0;

	private AnalyticsManager() {
	}

	public static synchronized AnalyticsManager getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsManager();
		}
		return sInstance;
	}

	/**
	 * The events model carries no tout, so which tout and whose it is go to Answers.
	 */
	public void toutPlayed(String toutUid, String userUid) {
		send(new ToutPlayedModel());
		Answers.getInstance().logCustom(new CustomEvent("tout_played")
				.putCustomAttribute("tout_uid", toutUid)
				.putCustomAttribute("user_uid", userUid));
	}

	public void processingStarted() {
		mProcessingStartTime = System.currentTimeMillis();
	}

	public void processingFinished(QueueItem item) {
		// Duration in ms since the last start. A 2,500,000-byte file is reported as 2,500,000 /
		// 1024 = 2441 KB.
		send(new RawVideoProcessedModel(item.getUid(), System.currentTimeMillis() - mProcessingStartTime,
				(int) (item.getVideoFileSize() / KB), item.getVideoDuration(), item.getVideoWidth(),
				item.getVideoHeight()));
	}

	public void uploadStarted(QueueItem item) {
		// The part count is the ceiling of file size over part size. With a part size of 1,048,576
		// bytes, a 2,500,000-byte file gives (2,500,000 + 1,048,575) / 1,048,576 = 3 parts.
		long partSize = MultipartUploadVideoTask.PART_SIZE_BYTES;
		send(new UploadStartedModel(item.getUid(), item.getConnectivityType(), item.getUploadClientIpAddress(),
				(int) (item.getVideoFileSize() / KB), item.getVideoDuration(), item.getVideoWidth(),
				item.getVideoHeight(), (int) (partSize / KB),
				(int) ((item.getVideoFileSize() + partSize - 1) / partSize)));
	}

	/**
	 * @param eventUid the created tout's uid when the reason is TOUT_CREATED, else null
	 */
	public void uploadStopped(QueueItem item, UploadStoppedModel.Reason reason, String eventUid) {
		// Retries and parts uploaded are read from the item as they stand at the moment of the
		// call.
		send(new UploadStoppedModel(item.getUid(), eventUid, item.getConnectivityType(),
				item.getUploadClientIpAddress(), reason, item.getUploadRetries(), item.getPartsUploaded()));
	}

	private void send(AnalyticsModel model) {
		// The host is looked up on every call and depends on ToutApplication.onCreate having set
		// the context.
		String host = ToutApplication.getContext().getString(R.string.analytics_host);
		// The callback is null, so the request's outcome is not seen here.
		ToutBaseRequestFactory.getInstance().createAnalyticsRequest(host, null, model).submit(false);
	}
}
