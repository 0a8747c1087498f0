/*
 * Records an upload_started analytics event with the upload, network and video details plus the
 * chunking setup. All values are fixed at construction. putParams adds them to the JSON that
 * AnalyticsModel.asPayload builds after its common fields, so they sit alongside trigger, event
 * time and user id.
 */
package com.calrilin.toutapiclient.core.request.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStartedModel extends AnalyticsModel {

    /**
     * These keys are used only by this event, so they are private here rather than shared in
     * AnalyticsModel.
     */
    private static final String KEY_CHUNK_SIZE_KB = "chunk_size_kb";
    private static final String KEY_TOTAL_CHUNK_COUNT = "total_chunk_count";
    private final String mUploadUid;
    private final String mNetwork;
    private final String mIpAddress;
    private final int mFileSizeKB;
    private final long mVideoDurationMs;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final int mChunkSizeKB;
    private final int mTotalChunkCount;

    public UploadStartedModel(final String uploadUid, final String network, final String ipAddress,
            final int fileSizeKB, final long videoDurationMs,
            final int videoWidth, final int videoHeight,
            final int chunkSizeKB, final int totalChunkCount) {
        super(Trigger.UPLOAD_STARTED);
        
        mUploadUid = uploadUid;
        mNetwork = network;
        mIpAddress = ipAddress;
        mFileSizeKB = fileSizeKB;
        mVideoDurationMs = videoDurationMs;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mChunkSizeKB = chunkSizeKB;
        mTotalChunkCount = totalChunkCount;
    }

    @Override
    protected void putParams(JSONObject json) throws JSONException {
        // put is used for the string fields, so in org.json a null uid, network or IP address
        // removes the key instead of writing a JSON null.
        json.put(KEY_UPLOAD_UID, mUploadUid);
        json.put(KEY_NETWORK, mNetwork);
        json.put(KEY_IP_ADDR, mIpAddress);
        json.put(KEY_FILE_SIZE_KB, mFileSizeKB);
        json.put(KEY_VIDEO_DURATION_MS, mVideoDurationMs);
        // Width and height are joined as text; for example, 640 and 480 give 640x480.
        json.put(KEY_VIDEO_RESOLUTION, mVideoWidth + "x" + mVideoHeight);
        json.put(KEY_CHUNK_SIZE_KB, mChunkSizeKB);
        json.put(KEY_TOTAL_CHUNK_COUNT, mTotalChunkCount);
    }
}
