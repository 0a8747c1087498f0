/*
 * Resolves stored class names during deserialization, sending a fixed set of old names to the
 * same-named classes in this package so old saved queue and file data loads into these slim
 * models. The static map is filled once at class load and only read afterwards.
 */
package com.calrilin.app.upgrade_3_11_4;

import com.calrilin.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

/** Object input stream that returns models in this package */
public class MockObjectInputStream extends ObjectInputStream {

	/** The TAG */
	protected static final String TAG = MockObjectInputStream.class
			.getSimpleName();

	/** Maps class names to mock classes */
	private static final HashMap<String, Class<?>> MOCK_CLASSES = new HashMap<String, Class<?>>();
	static {
		MOCK_CLASSES.put("com.calrilin.queuemanager.model.QueueItem",
				QueueItem.class);
		MOCK_CLASSES.put("com.calrilin.sdk.queueservice.QueueBean", QueueBean.class);
		MOCK_CLASSES.put("com.calrilin.capture.model.VideoClip", VideoClip.class);
		MOCK_CLASSES.put("com.calrilin.storage.file.ToutVideoFile",
				ToutVideoFile.class);
		MOCK_CLASSES
				.put("com.calrilin.storage.file.ToutCacheFile", ToutCacheFile.class);
		MOCK_CLASSES.put("com.calrilin.storage.file.ToutFile", ToutFile.class);
	}

	protected MockObjectInputStream(InputStream input) throws IOException {
		super(input);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass osClass)
			throws IOException, ClassNotFoundException {
		// The map is consulted only when the descriptor has no local class bound, so a stored
		// queuemanager QueueItem resolves to this package's QueueItem.
		Class<?> cls = osClass.forClass();
		if (cls == null) {
			String className = osClass.getName();
			Logger.i(TAG, "loading class: " + className);
			cls = MOCK_CLASSES.get(className);
			// Names outside the map, such as String, Date or ArrayList, go through the standard
			// lookup, which throws ClassNotFoundException if the class is absent.
			if (cls == null) {
				cls = super.resolveClass(osClass);
			}
		}
		return cls;
	}

}
