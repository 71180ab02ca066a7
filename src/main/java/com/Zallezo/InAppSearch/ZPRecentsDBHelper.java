/*
 * Keeps recent search queries in a SQLite table, one row per distinct query text, with a type and
 * a creation time in milliseconds. The table is created in onOpen rather than onCreate, so it
 * exists whenever a database handle is obtained. Because the query column is UNIQUE, adding a
 * repeated query fails the insert, and addSearchQuery then updates that row's time.
 * getAllRecentSearches returns at most 30 queries of one type, newest first.
 */
package com.Zallezo.InAppSearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ZPRecentsDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_TABLE = "recents_table";
	public static final String ZALLEZO_CODE = "zallezoCode";
	private static final String DATABASE_NAME = "Recents";
	private static final int DATABASE_VERSION = 1;
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_SEARCH_QUERY = "searchQuery";
	private static final String COLUMN_SEARCH_TYPE = "searchType";
	private static final String COLUMN_CREATED_AT = "createdAt";
	/**
	 * Passed as the query's row limit, so getAllRecentSearches never returns more than 30 entries.
	 */
	private static final String LIMIT = "30";
	
	private static ZPRecentsDBHelper sInstance = null;

	public ZPRecentsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Creates the helper on the first call and returns that same one afterwards; context arguments
	 * on later calls are ignored.
	 */
	public static ZPRecentsDBHelper getSharedInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ZPRecentsDBHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Runs on every open; IF NOT EXISTS makes repeat runs a no-op.
		createTable(db);
	}
	
	private void createTable(SQLiteDatabase db) {
		// The UNIQUE constraint on searchQuery is what sends duplicate inserts in addSearchQuery
		// to its update path.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE
				+ " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_SEARCH_QUERY + " TEXT UNIQUE, " + COLUMN_SEARCH_TYPE + " TEXT, " + COLUMN_CREATED_AT + " REAL" + ")";
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public List<String> getAllRecentSearches(String type) {
		SQLiteDatabase db = getReadableDatabase();
		// Sorting on createdAt descending puts the most recently added or refreshed query first.
		Cursor cursor = db.query(DATABASE_TABLE, new String[] {COLUMN_SEARCH_QUERY}, COLUMN_SEARCH_TYPE + " =? ", new String[] {type}, null, null, COLUMN_CREATED_AT + " DESC ", LIMIT);
		if (cursor != null)	{
			int searchQueryIndex = cursor.getColumnIndex(COLUMN_SEARCH_QUERY);
			List<String> itemNames = new ArrayList<String>();
			// An empty cursor gives an empty list, not null; null is returned only when the cursor
			// itself is null.
			for (cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()) {			
				itemNames.add(cursor.getString(searchQueryIndex));
			}
			cursor.close();
			return itemNames;
		}
		else {
			return null;
		}
	}
	
	public long addSearchQuery(String searchQuery) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SEARCH_QUERY, searchQuery);
        // Every row added here is typed ZALLEZO_CODE, so only getAllRecentSearches(ZALLEZO_CODE)
        // returns them.
        values.put(COLUMN_SEARCH_TYPE, ZALLEZO_CODE);
        // Stored in the REAL createdAt column, which getAllRecentSearches sorts on.
        values.put(COLUMN_CREATED_AT, ( (Long) System.currentTimeMillis() ) );
        
        long rowid = -1;
        try {
        	// insertOrThrow raises on the UNIQUE conflict instead of returning -1, which is what
        	// lets the catch refresh the row.
        	rowid = getWritableDatabase().insertOrThrow(DATABASE_TABLE, null, values);
        } catch (SQLiteException e) {
        	// query already exists: refresh the existing row instead
        	try {
        		// On this path the method returns update's count of changed rows, which is 1 when
        		// the query's row exists, rather than an insert row id.
        		rowid = getWritableDatabase().update(DATABASE_TABLE, values, COLUMN_SEARCH_QUERY + " =? ", new String[] {searchQuery});
        	} catch (SQLiteException ex) {
        		
        	}
        }
        // Stays -1 when both the insert and the update fail.
        return rowid;
	}

}
