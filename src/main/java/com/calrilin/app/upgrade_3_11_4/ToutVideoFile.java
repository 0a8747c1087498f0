package com.calrilin.app.upgrade_3_11_4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** {@code ToutVideoFile} */
public class ToutVideoFile extends ToutCacheFile implements Serializable {

    /** The version of this model */
    private static final int VERSION = 1;

    private static final long serialVersionUID = -4273189083843977707L;

    // ToutVideoFile extra data
    protected int mDuration = -1;
    protected long mFileSize = -1;

    /** Instantiated by ObjectInputStream */
    protected ToutVideoFile() {}

    /**
     * ToutFile's and ToutCacheFile's parts are read first. This class then has its own version
     * int, followed by the duration and the file size.
     */
    private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
    	ois.readInt(); // version
    	mDuration = ois.readInt();
    	mFileSize = ois.readLong();
	}
}
