/*
 * Creates and upgrades the app's SQLite schema and hands out one shared writable database.
 * getDatabase opens it lazily from the application context. onCreate builds the games,
 * request_cache and sdk_games tables, and onUpgrade drops tables and rebuilds them through
 * onCreate.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.heyzap.android.HeyzapApplication;

public class OpenHelper extends SQLiteOpenHelper {

    private static SQLiteDatabase db = null;
    private static final String DATABASE_NAME = "heyzap.db";
    /**
     * Raising this makes existing installs run onUpgrade, which empties games and request_cache.
     */
    private static final int DATABASE_VERSION = 16;
    private static final int SDK_TABLE_VERSION = 15;

    public static SQLiteDatabase getDatabase() {
    	synchronized(OpenHelper.class) {
	        if(db == null) {
	            // Opened once and cached in db under the class lock, so every caller shares one
	            // connection.
	            db = new OpenHelper(HeyzapApplication.getContext()).getWritableDatabase();
	            db.setLockingEnabled(true);
	        }
	        return db;
    	}
    }

    OpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Inserting a game whose package_name already exists replaces the old row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create the games table
        db.execSQL("CREATE TABLE games ( " +
                "id           INTEGER PRIMARY KEY, " +
                "name         TEXT, " +
                "package_name TEXT UNIQUE ON CONFLICT REPLACE, " +
                "image_url    TEXT, " +
                "installed    INTEGER DEFAULT 1, " +
                "sdk          INTEGER DEFAULT 0" +
                ")");
        // Index the package_name column for faster query performance
        db.execSQL("CREATE INDEX PACKAGE_NAME ON games (package_name)");

        // Request table for request caching
        db.execSQL("CREATE TABLE request_cache ( " +
                "id           INT PRIMARY KEY, " +
                "created_at   INTEGER, " +
                "url          TEXT, " +
                "params       TEXT, " +
                "response     TEXT, " +
                "UNIQUE(url, params) ON CONFLICT REPLACE" +
                ")");

        // Because of UNIQUE(url, params) ON CONFLICT REPLACE, caching the same request again
        // replaces its row.
        db.execSQL("CREATE INDEX URL_AND_PARAMS ON request_cache (url, params)");
        
        // IF NOT EXISTS lets onUpgrade keep an sdk_games table it did not drop.
        db.execSQL("CREATE TABLE IF NOT EXISTS sdk_games ( " +
                "package_name      STRING PRIMARY KEY ON CONFLICT REPLACE, " +
                "sdk_enabled       INTEGER DEFAULT 0" +
                ")"
                );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS games");
        db.execSQL("DROP TABLE IF EXISTS request_cache");
        db.execSQL("DROP TABLE IF EXISTS skd_games");
        
        // sdk_games is dropped only when the upgrade crosses version 15: going from 14 to 16 drops
        // it, while 15 to 16 keeps its rows.
        if(oldVersion < SDK_TABLE_VERSION && SDK_TABLE_VERSION <= newVersion){
        	db.execSQL("DROP TABLE IF EXISTS sdk_games");
        }
        
        onCreate(db);
    }

}
