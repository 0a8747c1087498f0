package com.calrilin.app.upgrade_3_11_4;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** {@code ToutFile} */
public class ToutFile implements Serializable {

    /** The version of this model */
    private static final int VERSION = 1;

    private static final long serialVersionUID = -1435442621785951407L;

    protected String mBasePath = null;
    protected String mFileName = null;
    protected File mFile = null;
    private boolean mIsInitialized = false;

    /** Instantiated by ObjectInputStream */
    protected ToutFile() {}

    /**
     * Superclass state is read before any subclass readObject. Like the subclasses, the version int
     * comes first; the order base path, file name, File, then flag must match the stream.
     */
    private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
    	ois.readInt(); // version
    	mBasePath = (String) ois.readObject();
    	mFileName = (String) ois.readObject();
    	mFile = (File) ois.readObject();
    	mIsInitialized = ois.readBoolean();
	}
}
