package com.calrilin.composition.model;

/**
 * One clip's bar in MultiVideoProgressbar: its length in milliseconds, the running length of all
 * clips up to and including it, the trim start inside its video, and the pixels the bar spans.
 */
public class ProgressbarSegment {

    public long length;
    public long runningLength;
    /**
     * A clip that starts inside its video reports positions counted from the video's start, so
     * the progress bar shifts them back by the trim start.
     */
    public boolean isSegmentTrimmed;

    private final long videoStartTime;
    private int start, end;

    public ProgressbarSegment(long length, long runningLength, long videoStartTime) {
        this.length = length;
        this.runningLength = runningLength;
        this.videoStartTime = videoStartTime;
        isSegmentTrimmed = videoStartTime > 0;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public long getVideoStartTime() {
        return videoStartTime;
    }

    public void setRunningLength(long runningLength) {
        this.runningLength = runningLength;
    }
}
