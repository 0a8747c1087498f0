/*
 * Maps one row of the VisualSegment SQLite table to a plain Java object. The class holds the
 * CREATE TABLE statement, the column names and ready-made WHERE clauses for the provider, a getter
 * and setter per stored field, a helper that builds insert values from a Uri, and
 * inflateFromCursor. inflateFromCursor copies a cursor row into the fields and returns the same
 * object so calls can be chained.
 */
package com.calrilin.provider.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calrilin.provider.ToutContentProvider;

public class VisualSegment {

    public static final String TAG = VisualSegment.class.getSimpleName();
    public static final String TABLE_NAME = "VisualSegment";

    /**
     * Value tout_uid takes when an insert leaves it out; SELECTION_DELETE_STATE_NONE_TOUT_ID
     * matches on it to pick rows whose tout_uid was never changed from this default.
     */
    public static final String DEFAULT_TOUT_UID = "unknown";

    /**
     * Executed to create the table. _id autoincrements, SQLite fills time_created on insert, and
     * delete_state defaults to DeleteState.NONE, so a freshly inserted segment counts as not
     * deleted. Changing a column here means updating Columns and inflateFromCursor together.
     */
    public static final String TABLE_STRUCTURE = "CREATE TABLE " + TABLE_NAME + " ( " + Columns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.TIME_CREATED + " TIMESTAMP DEFAULT "
            + "CURRENT_TIMESTAMP, " + Columns.DATA_PATH + " VARCHAR, " + Columns.THUMBNAIL_DATA_PATH
            + " VARCHAR, " + Columns.WIDTH + " INTEGER, " + Columns.HEIGHT + " INTEGER, " + Columns.ROTATION
            + " INTEGER, " + Columns.TOTAL_DURATION_MS + " INTEGER, " + Columns.TRIM_START_MS + " INTEGER, "
            + Columns.TRIM_DURATION_MS + " INTEGER, " + Columns.DELETE_STATE + " INTEGER DEFAULT " + DeleteState.NONE + ","
            + Columns.SEQUENCE_ORDER + " INTEGER, " + Columns.TOUT_UID + " VARCHAR DEFAULT " + DEFAULT_TOUT_UID + ", "
            + Columns.ORIGINAL_DATA_PATH + " VARCHAR DEFAULT unknown)";

    /**
     * Expands to delete_state=0 AND tout_uid= 'unknown', built from the constants, so it picks
     * undeleted segments whose tout_uid still holds the default.
     */
    public static final String SELECTION_DELETE_STATE_NONE_TOUT_ID = Columns.DELETE_STATE + "="
            + DeleteState.NONE + " AND " + Columns.TOUT_UID + "= '" + DEFAULT_TOUT_UID + "'";
    /**
     * These two filter on the delete_state flag alone, without regard to tout_uid.
     */
    public static final String SELECTION_DELETE_STATE_DELETED = Columns.DELETE_STATE + "=" + DeleteState.DELETED;
    public static final String SELECTION_DELETE_STATE_NONE = Columns.DELETE_STATE + "=" + DeleteState.NONE;

    /**
     * Each field mirrors the column of the same meaning; _id and time_created have no field, so
     * they are not kept when a row passes through inflateFromCursor.
     */
    private String mDataPath;
    private String mOriginalDataPath;
    private String mThumbnailPath;
    private int mHeight;
    private int mWidth;
    private int mRotation;
    private int mTotalDuration;
    private int mTrimDuration;
    private int mSequenceOrder;
    private int mDeleteState;
    private int mTrimStart;
    private String mToutId;

    /**
     * Values stored in the delete_state column; only these two are matched by the selections
     * above.
     */
    public interface DeleteState {
        public static final int NONE = 0;
        public static final int DELETED = 1;
    }

    /**
     * Extending BaseColumns supplies _ID, which TABLE_STRUCTURE uses as the autoincrement primary
     * key.
     */
    public interface Columns extends BaseColumns {
        public static final String TIME_CREATED = "time_created";
        public static final String DATA_PATH = "data_path";
        public static final String THUMBNAIL_DATA_PATH = "thumbnail_data_path";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String ROTATION = "rotation";
        public static final String TOTAL_DURATION_MS = "total_duration_ms";
        public static final String TRIM_DURATION_MS = "trim_duration_ms";
        public static final String SEQUENCE_ORDER = "sequence_order";
        public static final String DELETE_STATE = "delete_state";
        public static final String TRIM_START_MS = "trim_start_ms";
        public static final String TOUT_UID = "tout_uid";
        public static final String ORIGINAL_DATA_PATH = "original_data_path";

    }

    public VisualSegment() {
    }

    public String getDataPath() {
        return mDataPath;
    }

    public void setDataPath(String dataPath) {
        this.mDataPath = dataPath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.mThumbnailPath = thumbnailPath;
    }

    public String getToutId() {
        return mToutId;
    }

    public void setToutId(String toutId) {
        this.mToutId = toutId;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getTotalDuration() {
        return mTotalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.mTotalDuration = totalDuration;
    }

    public int getTrimDuration() {
        return mTrimDuration;
    }

    public void setTrimDuration(int trimDuration) {
        this.mTrimDuration = trimDuration;
    }

    public int getSequenceOrder() {
        return mSequenceOrder;
    }

    public void setSequenceOrder(int sequenceOrder) {
        this.mSequenceOrder = sequenceOrder;
    }

    public int getDeleteState() {
        return mDeleteState;
    }

    public void setDeleteState(int deleteState) {
        this.mDeleteState = deleteState;
    }

    public int getTrimStart() {
        return mTrimStart;
    }

    public void setTrimStart(int trimStart) {
        this.mTrimStart = trimStart;
    }

    public String getOriginalDataPath() {
        return mOriginalDataPath;
    }

    public void setOriginalDataPath(String originalDataPath) {
        this.mOriginalDataPath = originalDataPath;
    }

    public static ContentValues createContentValues(Uri path) {
        ContentValues values = new ContentValues();
        String pathString = "file".equals(path.getScheme()) ? path.getPath() : path.toString();
        values.put(Columns.DATA_PATH, pathString);
        return values;
    }

    /**
     * Content Uri for this table as resolved by ToutContentProvider, for use with ContentResolver
     * queries and inserts.
     */
    public static Uri getTableUri() {
        return ToutContentProvider.getTableUri(TABLE_NAME);
    }

    /**
     * Fills this object from the cursor's current row and returns this. The cursor must already be
     * positioned on a row, and its projection must include every column read here.
     */
    public VisualSegment inflateFromCursor(Cursor c) {
        mDataPath = c.getString(c.getColumnIndex(Columns.DATA_PATH));
        mOriginalDataPath = c.getString(c.getColumnIndex(Columns.ORIGINAL_DATA_PATH));
        mThumbnailPath = c.getString(c.getColumnIndex(Columns.THUMBNAIL_DATA_PATH));
        mToutId = c.getString(c.getColumnIndex(Columns.TOUT_UID));
        mWidth = c.getInt(c.getColumnIndex(Columns.WIDTH));
        mHeight = c.getInt(c.getColumnIndex(Columns.HEIGHT));
        mRotation = c.getInt(c.getColumnIndex(Columns.ROTATION));
        mTotalDuration = c.getInt(c.getColumnIndex(Columns.TOTAL_DURATION_MS));
        mTrimDuration = c.getInt(c.getColumnIndex(Columns.TRIM_DURATION_MS));
        mDeleteState = c.getInt(c.getColumnIndex(Columns.DELETE_STATE));
        mSequenceOrder = c.getInt(c.getColumnIndex(Columns.SEQUENCE_ORDER));
        mTrimStart = c.getInt(c.getColumnIndex(Columns.TRIM_START_MS));
        return this;
    }

}
