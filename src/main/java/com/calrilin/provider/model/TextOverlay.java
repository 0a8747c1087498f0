/*
 * Holds one text overlay, a heading and a subtitle shown between a start and an end time, tied to
 * a tout id. Instances are stored in the TextOverlay table through getContentValues and
 * inflateFromCursor, and are passed between components as a Parcel. The start-time and end-time
 * setters reject a change that would leave less than MINIMUM_TEXT_OVERLAY_TIME between the two.
 * Each setter raises isChanged only when the value really changes. The screen start and end times
 * travel only in the parcel and have no table column.
 */
package com.calrilin.provider.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.calrilin.provider.ToutContentProvider;

public class TextOverlay implements Parcelable {

    public final static int MINIMUM_TEXT_OVERLAY_TIME = 3000;
    public final static int DEFAULT_TEXT_OVERLAY_TIME = 5000;
    /**
     * This where clause selects the rows whose tout_id still holds the default value that new
     * overlays get until setToutId is called.
     */
    public final static String SELECTION_DEFAULT = Columns.TOUT_ID + "= '" + TextOverlay.DEFAULT_TOUT_UID + "'";
    public static final String TABLE_NAME = "TextOverlay";
    public static final String TABLE_STRUCTURE = "CREATE TABLE " + TABLE_NAME
                    + " ( "
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.TOUT_ID +" VARCHAR , "
                    + Columns.HEADING +" VARCHAR, "
                    + Columns.SUBTITLE +" VARCHAR, "
                    + Columns.START_TIME +" INTEGER, "
                    + Columns.END_TIME +" INTEGER )";

    private final static String DEFAULT_TOUT_UID = "unknown";
    public interface Columns extends BaseColumns {
            String TOUT_ID    = "tout_id";
            String START_TIME = "start_time";
            String END_TIME   = "end_time";
            String HEADING    = "heading";
            String SUBTITLE   = "subtitle";
    }
    
    /**
     * Rebuilds an overlay through the Parcel constructor, which reads the fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TextOverlay createFromParcel(Parcel in) {
            return new TextOverlay(in);
        }
    
        public TextOverlay[] newArray(int size) {
            return new TextOverlay[size];
        }
    };
    
    private long		startTime;
    private long		endTime;
    private String      toutId			= DEFAULT_TOUT_UID;
    private String		heading;
    private String		subtitle;
    /**
     * Set by the setters and carried through parcels, but neither stored in the table nor read
     * back by inflateFromCursor.
     */
    private boolean 	isChanged 		= false;
    private int			screenStartTime;
    private int			screenEndTime;
    
    public TextOverlay() {
    }

    /**
     * The end is placed DEFAULT_TEXT_OVERLAY_TIME after the start: a start of 2000 gives an end of
     * 7000.
     */
    public TextOverlay(long _startTime) {
        this.startTime = _startTime;
        this.endTime = startTime + DEFAULT_TEXT_OVERLAY_TIME; 
    }

    /**
     * Unlike the setters, this constructor applies no minimum span and stores any pair as given.
     */
    public TextOverlay (long _startTime, long _endTime) {
        this.startTime = _startTime;
        this.endTime = _endTime;
    }
    
    /**
     * Reads in exactly the order writeToParcel writes. toutId is not part of the parcel, so an
     * unparceled overlay keeps the default tout id.
     */
    public TextOverlay(Parcel in) {
        heading = in.readString();
        subtitle = in.readString();
        startTime = in.readLong();
        endTime  = in.readLong();
        screenStartTime  = in.readInt();
        screenEndTime  = in.readInt();
        isChanged = (in.readByte() == 1);
    }
    
    public int getScreenStartTime() {
        return screenStartTime;
    }

    public void setScreenStartTime(int screenStartTime) {
        this.screenStartTime = screenStartTime;
    }

    public int getScreenEndTime() {
        return screenEndTime;
    }

    public void setScreenEndTime(int screenEndTime) {
        this.screenEndTime = screenEndTime;
    }

    /**
     * The result can be negative only when the constructors were given an end earlier than the
     * start, since the setters keep the span at or above the minimum.
     */
    public long getDuration() {
        return getEndTime() - getStartTime();
    }

    public String getToutId() {
        return toutId;
    }
    
    public void setToutId(String toutId) {
        this.toutId = toutId;
    }

    public long getEndTime() {
        return endTime;
    }
    
    /**
     * With a start of 1000, an end of 3500 gives a span of 2500, which is ignored silently; an end
     * of 4000 gives exactly 3000 and is accepted, marking the overlay changed.
     */
    public void setEndTime(long _endTime) {
        if (_endTime != this.endTime) {
            // Only set if we have at least the min duration...
            if (_endTime - this.startTime >= MINIMUM_TEXT_OVERLAY_TIME) {
                this.endTime = _endTime;
                setChanged(true);
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }
    
    /**
     * This checks against the current end: with an end of 8000, a start of 6000 is rejected
     * because the span would be 2000, while a start of 5000 is accepted.
     */
    public void setStartTime (long _startTime) {
        if (this.startTime != _startTime) {
            // Only set if we have at least the min duration...
            if (endTime - _startTime >= MINIMUM_TEXT_OVERLAY_TIME) {
                this.startTime = _startTime;
                setChanged(true);
            }
        }
    }

    public String getSubtitle() {
        return subtitle;
    }
    
    /**
     * Clearing a subtitle that is already null, or setting the same text again, leaves isChanged
     * untouched.
     */
    public void setSubtitle(String _subtitle) {
        if (_subtitle == null) {
            if (subtitle != null) {
                this.subtitle = null;
                setChanged(true);
            }
        } else {
            if (!_subtitle.equals(subtitle)) {
                this.subtitle = _subtitle;
                setChanged(true);
            }
        }
    }
    
    public String getHeading() {
        return heading;
    }
    
    public void setHeading(String _heading) {
        if (_heading == null) {
            if (heading != null) {
                this.heading = null;
                setChanged(true);
            }
        } else {
            if (!_heading.equals(heading)) {
                this.heading = _heading;
                setChanged(true);
            }
        }
    }
    
    public boolean isChanged() {
        return isChanged;
    }
    
    public void setChanged(boolean _isChanged) {
        isChanged = _isChanged;
    }
    
    /**
     * The row's _id, the changed flag and the screen times are not included; only tout id, times,
     * heading and subtitle are written.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        
        cv.put(Columns.TOUT_ID, toutId);
        cv.put(Columns.START_TIME, startTime);
        cv.put(Columns.END_TIME, endTime);
        cv.put(Columns.HEADING, heading);
        cv.put(Columns.SUBTITLE, subtitle);
        
        return cv;
    }
    
    public static Uri getTableUri() {
    	return ToutContentProvider.getTableUri(TABLE_NAME);
    }
    
    /**
     * Reads only the columns written by getContentValues and leaves the changed flag and screen
     * times as they were; the cursor must include those columns.
     */
    public TextOverlay inflateFromCursor(Cursor cursor) {

        toutId = cursor.getString(cursor.getColumnIndex(Columns.TOUT_ID));
        heading = cursor.getString(cursor.getColumnIndex(Columns.HEADING));
        subtitle = cursor.getString(cursor.getColumnIndex(Columns.SUBTITLE));
        startTime = cursor.getInt(cursor.getColumnIndex(Columns.START_TIME));
        endTime = cursor.getInt(cursor.getColumnIndex(Columns.END_TIME));
        return this;
    }
    
    /**
     * Any field added here must also be read, at the same position, in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heading);
        dest.writeString(subtitle);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(screenStartTime);
        dest.writeInt(screenEndTime);
        dest.writeByte((byte) (isChanged ? 1 : 0));
    }
    
    public int describeContents() {
        return 0;
    }
    
    public String toString() {
        return "The textoverlay is " + getHeading() + " " + getSubtitle() + " " + getStartTime() + " " + getEndTime();
    }
}
