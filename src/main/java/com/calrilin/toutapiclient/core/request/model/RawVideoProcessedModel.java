/*
 * Records a raw_video_processed analytics event. The constructor stores the upload uid, processing
 * time, file size, duration and frame size, after the base constructor has stamped the event time.
 * putParams then writes these values into the payload after the common fields.
 */
package com.calrilin.toutapiclient.core.request.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RawVideoProcessedModel extends AnalyticsModel {

    public static final String KEY_PROCCESSING_TIME_MS = "proccessing_time_ms";
    private final String mUploadUid;
    private final long mProcessingTimeMs;
    private final int mFileSizeKB;
    private final long mVideoDurationMs;
    private final int mVideoWidth;
    private final int mVideoHeight;

    public RawVideoProcessedModel(final String uploadUid, final long processingTimeMs,
            final int fileSizeKB, final long vidDuration, final int videoWidth, final int videoHeight) {
        super(Trigger.RAW_VIDEO_PROCESSED);
        
        mUploadUid = uploadUid;
        mProcessingTimeMs = processingTimeMs;
        mFileSizeKB = fileSizeKB;
        mVideoDurationMs = vidDuration;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    @Override
    protected void putParams(JSONObject json) throws JSONException {
        json.put(KEY_UPLOAD_UID, mUploadUid);
        json.put(KEY_PROCCESSING_TIME_MS, mProcessingTimeMs);
        json.put(KEY_FILE_SIZE_KB, mFileSizeKB);
        json.put(KEY_VIDEO_DURATION_MS, mVideoDurationMs);
        // Resolution is sent as one string of width, an x, then height; for example, 1280 and 720
        // give 1280x720.
        json.put(KEY_VIDEO_RESOLUTION, mVideoWidth + "x" + mVideoHeight);
    }
}
