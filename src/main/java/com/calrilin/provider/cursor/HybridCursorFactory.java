/*
 * Lets an SQLiteDatabase create HybridCursor instances for its queries by passing the driver, edit
 * table and query straight through; the database argument is not used.
 */
package com.calrilin.provider.cursor;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class HybridCursorFactory implements SQLiteDatabase.CursorFactory {

	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
		return new HybridCursor(masterQuery, editTable, query); 
	}
	
}
