/*
 * Records an upload_stopped analytics event that states why an upload ended through the Reason
 * constants, along with retry and uploaded-chunk counts and the network details. putParams writes
 * these after the base fields, and the platform uid is the one field written with putOpt.
 */
package com.calrilin.toutapiclient.core.request.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStoppedModel extends AnalyticsModel {

    private final String mUploadUid;
    private final String mPlatformUid;
    private final String mNetwork;
    private final String mIpAddress;
    private final Reason mReason;
    private final int mRetries;
    private final int mChunksUploaded;
    private static final String KEY_PLATFORM_UID = "platform_uid";
    private static final String KEY_REASON = "reason";
    private static final String KEY_RETRIES = "retries";
    private static final String KEY_CHUNKS_UPLOADED = "chunks_uploaded";

    /**
     * The private constructor limits Reason to the four instances declared below; putParams sends
     * their getValue text as the reason.
     */
    public static final class Reason {
        
        public static final Reason UPLOAD_FINISHED = new Reason("upload_finished");
        public static final Reason TOUT_CREATED = new Reason("tout_created");
        public static final Reason QUEUE_OFF = new Reason("queue_off");
        public static final Reason FILE_REMOVED = new Reason("file_removed");
        
        private final String mValue;
        
        private Reason(final String value) {
            mValue = value;
        }
        
        public String getValue() {
            return mValue;
        }
    }

    public UploadStoppedModel(final String uploadUid, final String platformUid,
            final String network, final String ipAddress,
            final Reason reason, final int retries,
            final int chunksUploaded) {
        super(Trigger.UPLOAD_STOPPED);
        
        mUploadUid = uploadUid;
        mPlatformUid = platformUid;
        mNetwork = network;
        mIpAddress = ipAddress;
        mReason = reason;
        mRetries = retries;
        mChunksUploaded = chunksUploaded;
    }

    @Override
    protected void putParams(JSONObject json) throws JSONException {
        json.put(KEY_UPLOAD_UID, mUploadUid);
        // putOpt leaves the key out when platformUid is null, and it does not throw.
        json.putOpt(KEY_PLATFORM_UID, mPlatformUid);
        json.put(KEY_NETWORK, mNetwork);
        json.put(KEY_IP_ADDR, mIpAddress);
        // reason must not be null: getValue on null throws NullPointerException, which asPayload
        // does not catch because it catches only JSONException.
        json.put(KEY_REASON, mReason.getValue());
        json.put(KEY_RETRIES, mRetries);
        json.put(KEY_CHUNKS_UPLOADED, mChunksUploaded);
    }
}
