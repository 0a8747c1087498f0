package com.calrilin.toutapiclient.core.request.model;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base model for analytics event models.
 * 
 */
public abstract class AnalyticsModel {
    
    /**
     * Pattern gives minute precision and a numeric offset, so an event at 17:42:59 UTC formats as
     * "2014-03-05T17:42+0000".
     */
    public static final DateFormat COMBINED_DATE_TIME_UTC;
    public static final String KEY_NETWORK = "network";
    public static final String KEY_UPLOAD_UID = "upload_uid";
    public static final String KEY_IP_ADDR = "ip_addr";
    public static final String KEY_FILE_SIZE_KB = "file_size_kb";
    public static final String KEY_VIDEO_DURATION_MS = "video_duration_ms";
    public static final String KEY_VIDEO_RESOLUTION = "video_resolution";
    public static final String KEY_TRIGGER = "trigger";
    public static final String KEY_EVENT_TIME = "event_time";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_DISTINCT_ID = "distict_id";
    public static final String KEY_PRODUCT = "product";
    public static final String KEY_LOCALE = "locale";
    
    /** A trigger that fired this analytics event.
     */
    public static final class Trigger {
        
        public static final Trigger APP_STARTED = new Trigger("app_started");
        public static final Trigger TOUT_PLAYED = new Trigger("tout_played");
        
        public static final Trigger RAW_VIDEO_PROCESSED = new Trigger("raw_video_processed");
        public static final Trigger UPLOAD_STARTED = new Trigger("upload_started");
        public static final Trigger UPLOAD_STOPPED = new Trigger("upload_stopped");
        public static final Trigger FILE_UPLOADED = new Trigger("file_uploaded");
        
        // The value of the trigger
        private final String mValue;
        
        /** Just a single private constructor to limit the class.
         * 
         * @param value
         */
        private Trigger(final String value) {
            mValue = value;
        }
        
        /** Gets the value of the trigger
         * 
         * @return
         */
        public String getValue() {
            return mValue;
        }
    }
    
    static {
        
        // Make the time zone UTC
        TimeZone tZone = TimeZone.getTimeZone("UTC");
        
        // Create a date / time formatter for generic use.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        // Without this the formatter would use the device's default zone and the offset would vary
        // per device.
        formatter.setTimeZone(tZone);
        
        COMBINED_DATE_TIME_UTC = formatter;
    }
    
    private final Trigger mTrigger;
    private final String mEventTime;
    private final String mPlatform;
    private final String mUserUid;
    private final String mProduct;
    private final Locale mLocale;
    
    /** This model represents an analytics event.
     * 
     * @param trigger A trigger that fired this analytics event.
     */
    protected AnalyticsModel(final Trigger trigger) {
        mTrigger = trigger;
        // The time is fixed when the model is built, not when asPayload is called.
        synchronized (COMBINED_DATE_TIME_UTC) {
            mEventTime = COMBINED_DATE_TIME_UTC.format(new Date());
        }
        mPlatform = "native";
        
        // The user uid is read once here, so later changes in the factory do not affect this
        // event.
        ToutBaseRequestFactory toutFactory = ToutBaseRequestFactory.getInstance();
        mUserUid = toutFactory.getUserUid();
        
        IClientBridge bridge = toutFactory.getClientBridge();
        // With no bridge, product and locale stay null and asPayload leaves both keys out.
        if (bridge != null) {
            mProduct = bridge.getPlatformName();
            mLocale = bridge.getLocale();
        } else {
            mProduct = null;
            mLocale = null;
        }
    }
    
    /** Puts the subclass additional params.
     * 
     * @param json The json holder to put the parameters.
     * @throws JSONException 
     */
    protected abstract void putParams(JSONObject json) throws JSONException;
    
    /** Returns this model as a payload object.
     * 
     * @return
     */
    public String asPayload() {
        JSONObject json = new JSONObject();
        try {
            // A null trigger throws NullPointerException here, which the JSONException catch does
            // not handle. org.json's put with a null value removes the key, so a null user uid
            // means no user_id field.
            json.put(KEY_TRIGGER, mTrigger.getValue());
            json.put(KEY_EVENT_TIME, mEventTime);
            json.put(KEY_PLATFORM, mPlatform);
            json.put(KEY_USER_ID, mUserUid);
            json.putOpt(KEY_PRODUCT, mProduct);
            json.putOpt(KEY_LOCALE, mLocale != null ? mLocale.toString() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Kept in a separate try so subclass params are still added if a base field fails.
        // Failures are only printed, so the payload may be partial.
        try {
            putParams(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json.toString();
    }
}
