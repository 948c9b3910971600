/*
 * A read-only content provider that answers every query with all rows of the games table, shaped
 * as search suggestions; insert, update and delete change nothing.
 */
package com.heyzap.android.util;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.heyzap.android.HeyzapApplication;

public class GameProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The uri, projection, selection and sort order are all ignored. A first query is read
		// only to log each row and is then closed. A second query, with its columns aliased to the
		// SearchManager suggestion names and id exposed as _id, is returned open, and the caller
		// must close it.
		Cursor logCursor;
    	synchronized(HeyzapApplication.getSafePackageManager()) {
    		logCursor = OpenHelper.getDatabase().rawQuery("SELECT id as _id, name as SUGGEST_COLUMN_TEXT_1, name as SUGGEST_COLUMN_QUERY FROM `games`", null);
    	}
    	if (logCursor.getCount() > 0) {
    		logCursor.moveToFirst();
    		do{
    			Logger.debug("Found: " + logCursor.getString(0) +  ": " + logCursor.getString(1));
    			
    		}while (logCursor.moveToNext());
    		
    	}
    	logCursor.close();
		synchronized(HeyzapApplication.getSafePackageManager()) {
            return OpenHelper.getDatabase().rawQuery("SELECT id as _id, name as " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", name as " + SearchManager.SUGGEST_COLUMN_QUERY + " FROM `games`", null);
    	}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
