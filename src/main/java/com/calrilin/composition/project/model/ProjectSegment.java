/*
 * Holds one video clip of a project: where it is stored, its thumbnail, dimensions, rotation and
 * length, plus an optional trim window and text overlay. A segment is filled either through the
 * constructors and setters or in one step from a database cursor row through inflateFromCursor,
 * and it moves between components as a Parcelable. getDuration hides the trim choice from callers
 * by returning the trimmed length whenever a trim applies. Writing and reading the parcel share a
 * fixed field order, so the Parcel constructor and writeToParcel must change together.
 */
package com.calrilin.composition.project.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrilin.core.util.Logger;
import com.calrilin.provider.model.TextOverlay;

public class ProjectSegment implements Parcelable{

    private Uri mContentUri = null;
    private String mDataPath = null;
    private String mThumbnailPath = null;
    /**
     * Only the Parcel constructor assigns this, and writeToParcel passes it on; inflateFromCursor
     * and the setters never set it.
     */
    private String mDisplayDuration = null;
    private String mOriginalVideoPath = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mRotation = 0;
    private long mDuration = 0;
    /**
     * Trim start and length in milliseconds. Only inflateFromCursor sets them, since no setter
     * changes them and the parcel form leaves them out.
     */
    private long trimStart = 0;
    private long trimDuration = 0;
    /**
     * Computed once in inflateFromCursor from the trim length and the total duration; it is not
     * recomputed when setDuration later changes the total.
     */
    private boolean isTrimRequired = false;
    private TextOverlay mTextOverlay = null;

    public ProjectSegment() {}

    /**
     * Dimensions, rotation and duration stay zero until they are set or filled from a cursor.
     */
    public ProjectSegment(final Uri pContentUri, final String pRealPath) {
        setContentUri(pContentUri);
        setDataPath(pRealPath);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null URI string restores a
     * null URI.
     */
    public ProjectSegment(Parcel pIn){
        final String contentUri = pIn.readString();
        mContentUri = (contentUri != null ? Uri.parse(contentUri) : null);
        mDataPath = pIn.readString();
        mThumbnailPath = pIn.readString();
        mDuration = pIn.readLong();
        mDisplayDuration = pIn.readString();
        mVideoWidth = pIn.readInt();
        mVideoHeight = pIn.readInt();
        mRotation = pIn.readInt();
    }

    /**
     * Overwrites the size, rotation, durations, trim and paths from the cursor's current row and
     * returns this segment so calls can be chained. The URI, display duration and overlay keep
     * their earlier values. Each named column must be present in the cursor, because
     * getColumnIndex gives -1 for a column that is absent.
     */
    public ProjectSegment inflateFromCursor(Cursor pCursor) {
        mVideoWidth = pCursor.getInt(pCursor.getColumnIndex("width"));
        mVideoHeight = pCursor.getInt(pCursor.getColumnIndex("height"));
        mRotation = pCursor.getInt(pCursor.getColumnIndex("rotation"));
        // -1 marks an unknown rotation; treat it as unrotated
        mRotation = (mRotation == -1 ? 0 : mRotation);
        mDuration = pCursor.getInt(pCursor.getColumnIndex("total_duration_ms"));
        trimStart = pCursor.getInt(pCursor.getColumnIndex("trim_start_ms"));
        trimDuration = pCursor.getInt(pCursor.getColumnIndex("trim_duration_ms"));
        // A segment counts as trimmed when the trim window is shorter than the clip. For example,
        // a total of 10000 and a trim of 4000 make it trimmed with a length of 4000. A zero trim
        // duration (none stored) leaves it untrimmed.
        isTrimRequired = (trimDuration > 0 && trimDuration < mDuration);
        mDataPath = pCursor.getString(pCursor.getColumnIndex("data_path"));
        mThumbnailPath = pCursor.getString(pCursor.getColumnIndex("thumbnail_data_path"));
        mOriginalVideoPath = pCursor.getString(pCursor.getColumnIndex("original_data_path"));
        return this;
    }

    public int getVideoWidth(){
        return mVideoWidth;
    }

    public int getVideoHeight(){
        return mVideoHeight;
    }

    public void setThumbnailPath(String pThumbnailPath){
        mThumbnailPath = pThumbnailPath;
    }

    public void setContentUri(Uri pContentUri){
        mContentUri = pContentUri;
    }

    public void setDataPath(String pDataPath){
        mDataPath = pDataPath;
    }

    public String getThumbnailPath(){
        return mThumbnailPath;
    }

    public Uri getContentUri(){
        return mContentUri;
    }

    public String getDataPath(){
        return mDataPath;
    }

    /**
     * With a total of 8000 and no stored trim this returns 8000; once the segment is trimmed it
     * returns trimDuration rather than the full length.
     */
    public long getDuration() {
        return (isTrimRequired() ? getTrimDuration() : mDuration);
    }

    /**
     * Changing the total does not update isTrimRequired, so a trimmed segment keeps reporting its
     * trim length.
     */
    public void setDuration(long pDuration) {
        Logger.i("ProjectSegment","setDuration(" + pDuration + ")");
        mDuration = pDuration;
    }

    public int getRotation() {
        return mRotation;
    }

    public boolean isTrimRequired() {
        return isTrimRequired;
    }

    public long getTrimDuration() {
        return trimDuration;
    }

    public long getTrimStart() {
        return trimStart;
    }

    public TextOverlay getTextOverlay() {
        return mTextOverlay;
    }

    public void setTextOverlay(TextOverlay mTextOverlay) {
        this.mTextOverlay = mTextOverlay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The full URI is written. Trim values, the original path and the overlay are not
     * written, so a segment read back has no trim and getDuration returns the full length.
     */
    @Override
    public void writeToParcel(Parcel pOut, int pFlags) {
        // A null URI is written as a null string, which lets the Parcel constructor restore it as
        // null.
        if(mContentUri != null)
            pOut.writeString(mContentUri.toString());
        else
            pOut.writeString(null);

        pOut.writeString(mDataPath);
        pOut.writeString(mThumbnailPath);
        pOut.writeLong(mDuration);
        pOut.writeString(mDisplayDuration);
        pOut.writeInt(mVideoWidth);
        pOut.writeInt(mVideoHeight);
        pOut.writeInt(mRotation);
    }

    /**
     * Rebuilds segments through the Parcel constructor, including when a project reads its typed
     * list of segments.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ProjectSegment createFromParcel(Parcel pParcel) {
            return new ProjectSegment(pParcel);
        }

        @Override
        public ProjectSegment[] newArray(int pSize) {
            return new ProjectSegment[pSize];
        }
    };

    public void setRotation(int pRotation){
        mRotation = pRotation;
    }

    public String getOriginalVideoPath() {
        return mOriginalVideoPath;
    }

    /**
     * Lists every field, including the trim values, original path and overlay that are not
     * parcelled.
     */
    @Override
    public String toString() {
        return "ProjectSegment{" +
                "mContentUri=" + mContentUri +
                ", mDataPath='" + mDataPath + '\'' +
                ", mThumbnailPath='" + mThumbnailPath + '\'' +
                ", mDisplayDuration='" + mDisplayDuration + '\'' +
                ", mOriginalVideoPath='" + mOriginalVideoPath + '\'' +
                ", mVideoWidth=" + mVideoWidth +
                ", mVideoHeight=" + mVideoHeight +
                ", mRotation=" + mRotation +
                ", mDuration=" + mDuration +
                ", trimStart=" + trimStart +
                ", trimDuration=" + trimDuration +
                ", isTrimRequired=" + isTrimRequired +
                ", mTextOverlay=" + mTextOverlay +
                '}';
    }

    public void setOriginalVideoPath(String pOriginalVideoPath) {
        this.mOriginalVideoPath = pOriginalVideoPath;
    }

}
