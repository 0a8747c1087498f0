/*
 * Declares a class with no state or behavior, constructible only from inside itself.
 */
package com.calrilin.core.storage;

import android.content.Context;

public class StorageManager {

	private StorageManager(Context context) {
	}
}
