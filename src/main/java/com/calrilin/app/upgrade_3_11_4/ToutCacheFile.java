package com.calrilin.app.upgrade_3_11_4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** {@code ToutCacheFile} */
public class ToutCacheFile extends ToutFile implements Serializable {

    /** The version of this model */
    private static final int VERSION = 1;

    private static final long serialVersionUID = -3080893790054251620L;

    /** Instantiated by ObjectInputStream */
    protected ToutCacheFile() {}

    /**
     * ToutFile's fields are read before this runs. This class only consumes its version int and
     * has no fields of its own.
     */
    private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
    	ois.readInt(); // version
	}
}
