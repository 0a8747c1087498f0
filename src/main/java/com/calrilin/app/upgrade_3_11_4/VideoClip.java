/*
 * Holds one recorded clip as a Serializable object: its video file, rotation, video and preview
 * sizes, index, frame rate, aspect ratio and two state flags. The fields are restored by a custom
 * readObject that reads them in a fixed stream order.
 */
package com.calrilin.app.upgrade_3_11_4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class VideoClip implements Serializable {
    private static final long serialVersionUID = 2063820895142587917L;
    private static final int VERSION = 1;

    protected ToutVideoFile mVideoFile = null;
    protected int mTakenRotation = 0;
    protected int mVideoHeight = 0;
    protected int mVideoWidth = 0;
    protected int mPreviewWidth = 0;
    protected int mPreviewHeight = 0;
    protected int mIndex = 0;
    protected int mFPS = 30;
    protected double mAspectRatio = 0d;
    protected boolean mIsReady = false;
    protected boolean mIsFinalized = false;

    protected VideoClip() {
        super();
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.readInt(); //Version number
        mVideoFile = (ToutVideoFile)stream.readObject();
        mTakenRotation = stream.readInt();
        mVideoHeight = stream.readInt();
        mVideoWidth = stream.readInt();
        mPreviewWidth = stream.readInt();
        mPreviewHeight = stream.readInt();
        mIndex = stream.readInt();
        mFPS = stream.readInt();
        mAspectRatio = stream.readDouble();
        mIsReady = stream.readBoolean();
        mIsFinalized = stream.readBoolean();
    }

}
