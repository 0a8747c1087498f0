/*
 * Gathers the ordered segments and text overlays of one video project, together with a cache
 * directory for its working files and the file for its rendered result. A running total duration
 * is adjusted on every add, insert and remove instead of being recomputed from the list. Removing
 * a segment also deletes its data file from disk. The whole project, segments included, can be
 * parcelled, and the reader takes fields in the order the writer puts them.
 */
package com.calrilin.composition.project.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrilin.core.storage.directory.ToutCacheDirectory;
import com.calrilin.core.storage.file.ToutCacheFile;
import com.calrilin.core.storage.file.ToutFile;
import com.calrilin.provider.model.TextOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectTout implements Parcelable{

    private static String TAG = ProjectTout.class.getSimpleName();
    /**
     * Running sum of segment durations in milliseconds, kept in step only by the add, insert and
     * remove methods; edits made through the list from getSegments bypass it.
     */
    private long mTotalTime = 0;

    private ToutFile mFinalVideoFile = null;
    private ToutCacheDirectory mToutCacheDirectory = null;
    private final List<ProjectSegment> mSegments = new ArrayList<>();
    private final List<TextOverlay> mTextOverlayArrayList = new ArrayList<>();
    private boolean isTextoverlayProcessingRequired = false;


    /**
     * The result file name includes the current time in milliseconds, so projects created in
     * different milliseconds get distinct result files.
     */
    public ProjectTout(Context pContext) {
        mToutCacheDirectory = new ToutCacheDirectory(pContext,".tout-project");
        mFinalVideoFile = new ToutCacheFile(pContext,".tout-"+System.currentTimeMillis()+".mp4");
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public ProjectTout(Parcel pIn) {
        mTotalTime = pIn.readLong();
        // The result file comes back as a plain ToutFile built from its absolute path, not as the
        // cache file that the context constructor made.
        mFinalVideoFile = new ToutFile(pIn.readString());
        mToutCacheDirectory = (ToutCacheDirectory) pIn.readSerializable();
        pIn.readTypedList(mSegments, ProjectSegment.CREATOR);
        pIn.readTypedList(mTextOverlayArrayList, TextOverlay.CREATOR);
        isTextoverlayProcessingRequired = (pIn.readByte() == 1);
    }

    /**
     * Throws only when there is no cache directory, which can happen after a project was parcelled
     * with a null directory.
     */
    public ToutFile createNewProjectFile(String pFileName) throws IllegalArgumentException {
        if(mToutCacheDirectory == null)
            throw new IllegalArgumentException("One can only create new files with a cache directory.");

        return mToutCacheDirectory.createNewFile(pFileName);
    }

    public ToutFile getFinalVideoFile(){
        return mFinalVideoFile;
    }

    public int getNumberOfSegments() {
        return (mSegments != null) ? mSegments.size() : 0;
    }

    public List<ProjectSegment> getSegments() {
        return mSegments;
    }

    public void addSegment(ProjectSegment pSegment) {
        mSegments.add(pSegment);
        // Both branches add the same value, because getDuration already returns the trim length
        // for a trimmed segment.
        mTotalTime = mTotalTime + (pSegment.isTrimRequired() ? pSegment.getTrimDuration(): pSegment.getDuration());
    }

    public void insertSegment(int insertPos, ProjectSegment pSegment) {
        // Accepts positions from 0 to size minus one, so with three segments 0, 1 and 2 are taken
        // while 3 is silently ignored; appending goes through addSegment.
        if((insertPos >-1) && (insertPos < mSegments.size()) && (pSegment!=null)) {
            mSegments.add(insertPos, pSegment);
            mTotalTime = mTotalTime + pSegment.getDuration();
        }
    }

    public void removeSegment(ProjectSegment pSegment) {
        mSegments.remove(pSegment);
        remove(pSegment.getDataPath());
        mTotalTime = mTotalTime - pSegment.getDuration();
    }

    public void addTextOverlaySegment(TextOverlay pOverlaySegment){
        mTextOverlayArrayList.add(pOverlaySegment);
        // Adding an overlay marks the project for overlay processing, and only
        // setIsTextoverlayProcessingRequired clears that flag.
        isTextoverlayProcessingRequired = true;
    }

    public List<TextOverlay> getTextOverlay(){
        return mTextOverlayArrayList;
    }

    public boolean hasTextOverlays() {
        return ((mTextOverlayArrayList != null) && (mTextOverlayArrayList.size() > 0));
    }

    public void setIsTextoverlayProcessingRequired(boolean pFlag){
        isTextoverlayProcessingRequired = pFlag;
    }

    public boolean isTextoverlayProcessingRequired() {
        return isTextoverlayProcessingRequired;
    }

    public ProjectSegment removeSegmentAtIndex(int pPosition) {
        // An index outside the list throws IndexOutOfBoundsException before any file is deleted or
        // the total changes.
        final ProjectSegment projectSegment = mSegments.remove(pPosition);
        remove(projectSegment.getDataPath());
        mTotalTime = mTotalTime - projectSegment.getDuration();
        return projectSegment;
    }

    /**
     * Throws NullPointerException for a null path, so every removed segment needs a data path; a
     * file that no longer exists is skipped.
     */
    private void remove(String pFilePath) {
        final File file = new File(pFilePath);
        if(file.exists())
            file.delete();
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pOut, int pFlags) {
        pOut.writeLong(mTotalTime);
        // Writes fields in the order the Parcel constructor reads them, and a null result path is
        // written as a null string.
        if(mFinalVideoFile != null)
            pOut.writeString(mFinalVideoFile.getAbsolutePath());
        else
            pOut.writeString(null);

        pOut.writeSerializable(mToutCacheDirectory);
        pOut.writeTypedList(mSegments);
        pOut.writeTypedList(mTextOverlayArrayList);
        pOut.writeByte((byte) (isTextoverlayProcessingRequired ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ProjectTout createFromParcel(Parcel pParcel) {
            return new ProjectTout(pParcel);
        }

        @Override
        public ProjectTout[] newArray(int pSize) {
            return new ProjectTout[pSize];
        }
    };
}
