/*
 * Serves the app's SQLite tables (zipprs, zallezo_pictures, recently_searched_zallezo_codes,
 * picture_upload, a full-text table and a zipprs-to-pictures join) through content URIs under the
 * "com.Zallezo" authority. Each public method runs the URI through the static matcher to pick a
 * table. For URIs that end in a code segment, the method builds its own WHERE clause from that
 * last segment. Writes that change rows call notifyChange on the base URI, and every cursor
 * returned by query watches that same URI, so a write to any table refreshes all open cursors from
 * this provider. applyBatch runs a list of operations inside one database transaction.
 */
package com.Zallezo.Core.Datastore;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class ZPZipprsDataProvider extends ContentProvider {

	/**
	 * Built in onCreate and shared by every query and write; each call asks it for a readable or
	 * writable database rather than holding one.
	 */
	private ZPZipprsDataHelper mZpDataHelper;
	private static final UriMatcher sUriMatcher = buildUriMatcher();
	private static final String TAG = "ZPZipprsDataProvider";
	/**
	 * Always true here, so every call logs its URI and arguments, including the full values being
	 * written.
	 */
	private static final boolean DEBUG = true;
	private static final int ZIPPRS = 100;
	/**
	 * The match codes are grouped by hundreds per table: 1xx zipprs, 2xx zallezo_pictures, 3xx the
	 * zipprs-pictures join, 4xx recent searches, 5xx picture uploads.
	 */
	private static final int ZALLEZO_WITH_CODE = 101;
	private static final int TOGGLE_FAVORITE = 102;
	private static final int ZALLEZO_SEARCH = 103;
	private static final int ZALLEZO_PICTURES = 200;
	private static final int ZALLEZO_PICTURES_WITH_ZALLEZO_CODE = 201;
	private static final int ZIPPRS_WITH_PICTURE = 300;
	private static final int ZALLEZO_WITH_PICTURE_FOR_ZALLEZO_CODE = 301;
	private static final int RECENTLY_SEARCHED_ZALLEZO_CODES = 400;
	private static final int RECENT_SEARCH_QUERIES_WITH_ZALLEZO_CODE = 401;
	private static final int PICTURE_UPLOADS = 500;
	private static final int PICTURE_UPLOAD_WITH_ZALLEZO_CODE = 501;

	private static final SQLiteQueryBuilder sQueryBuilder;


	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = "com.Zallezo";

		matcher.addURI(authority, "zipprs", ZIPPRS);
		matcher.addURI(authority, "zipprs/search/*", ZALLEZO_SEARCH);
		matcher.addURI(authority, "zipprs/toggle_favorite/*", TOGGLE_FAVORITE);
		matcher.addURI(authority, "zipprs/*", ZALLEZO_WITH_CODE);
		matcher.addURI(authority, "zallezo_pictures", ZALLEZO_PICTURES);
		matcher.addURI(authority, "zallezo_pictures/*", ZALLEZO_PICTURES_WITH_ZALLEZO_CODE);
		matcher.addURI(authority, "zipprs_with_picture", ZIPPRS_WITH_PICTURE);
		matcher.addURI(authority, "zipprs_with_picture/*", ZALLEZO_WITH_PICTURE_FOR_ZALLEZO_CODE);
		matcher.addURI(authority, "recently_searched_zallezo_codes", RECENTLY_SEARCHED_ZALLEZO_CODES);
		matcher.addURI(authority, "recently_searched_zallezo_codes/*", RECENT_SEARCH_QUERIES_WITH_ZALLEZO_CODE);
		matcher.addURI(authority, "picture_upload", PICTURE_UPLOADS);
		matcher.addURI(authority, "picture_upload/*", PICTURE_UPLOAD_WITH_ZALLEZO_CODE);

		return matcher;
	}

	static {
		sQueryBuilder = new SQLiteQueryBuilder();
		// The LEFT OUTER JOIN keeps zipprs rows that have no picture, with the picture columns
		// null. Both tables have a zallezo column, so selections against this builder must qualify
		// it with a table name.
		sQueryBuilder.setTables("zipprs LEFT OUTER JOIN zallezo_pictures ON zipprs.zallezo = zallezo_pictures.zallezo");
	}

	@Override
	public boolean onCreate() {
		mZpDataHelper = new ZPZipprsDataHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The dir types mark URIs that can return many rows and the item types mark URIs narrowed
		// to one code. The search URI is typed as dir because a full-text match can return several
		// rows.
		switch (sUriMatcher.match(uri)) {
			case ZIPPRS:
				return "vnd.android.cursor.dir/com.Zallezo/zipprs";
			case ZALLEZO_PICTURES:
				return "vnd.android.cursor.dir/com.Zallezo/zallezo_pictures";
			case ZALLEZO_PICTURES_WITH_ZALLEZO_CODE:
				return "vnd.android.cursor.item/com.Zallezo/zallezo_pictures";
			case ZALLEZO_WITH_CODE:
				return "vnd.android.cursor.item/com.Zallezo/zipprs";
			case TOGGLE_FAVORITE:
				return "vnd.android.cursor.item/com.Zallezo/zipprs";
			case ZALLEZO_SEARCH:
				return "vnd.android.cursor.dir/com.Zallezo/zipprs";
			case ZIPPRS_WITH_PICTURE:
				return "vnd.android.cursor.dir/com.Zallezo/zipprs";
			case ZALLEZO_WITH_PICTURE_FOR_ZALLEZO_CODE:
				return "vnd.android.cursor.item/com.Zallezo/zipprs";
			case RECENTLY_SEARCHED_ZALLEZO_CODES:
				return "vnd.android.cursor.dir/com.Zallezo/recently_searched_zallezo_codes";
			case RECENT_SEARCH_QUERIES_WITH_ZALLEZO_CODE:
				return "vnd.android.cursor.item/com.Zallezo/recently_searched_zallezo_codes";
			case PICTURE_UPLOADS:
				return "vnd.android.cursor.dir/com.Zallezo/picture_upload";
			case PICTURE_UPLOAD_WITH_ZALLEZO_CODE:
				return "vnd.android.cursor.item/com.Zallezo/picture_upload";
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (DEBUG) {
			Log.d(TAG, "insert: uri=" + uri + "\nvalues=" + values);
		}

		final int match = sUriMatcher.match(uri);
		// Only the four collection URIs accept inserts; the code-specific URIs reach the default
		// branch and throw.
		SQLiteDatabase db = mZpDataHelper.getWritableDatabase();
		Uri retUri = null;
		long id = -1;
		switch (match) {
			case ZIPPRS:
				id = db.insert("zipprs", null, values);
				// SQLiteDatabase.insert returns -1 when the insert fails. In that case retUri
				// stays null and the failure is sent to BugSense instead of being thrown to the
				// caller.
				if (id > 0) {

					retUri = ZPZipprsDataContract.Zipprs.buildZipprsUriWithId(id);
				} else {
					BugSenseHandler.sendException(new SQLiteException("insert: uri=" + uri + "\nvalues=" + values));
				}
				break;
			case ZALLEZO_PICTURES:
				id = db.insert("zallezo_pictures", null, values);
				if (id > 0) {

					retUri = ZPZipprsDataContract.ZallezoPictures.buildZallezoPicturesUriWithId(id);
				} else {
					BugSenseHandler.sendException(new SQLiteException("insert: uri=" + uri + "\nvalues=" + values));
				}
				break;
			case RECENTLY_SEARCHED_ZALLEZO_CODES:
				id = db.insert("recently_searched_zallezo_codes", null, values);
				if (id > 0) {
					retUri = ZPZipprsDataContract.RecentlySearchedZipprs.buildRecentSearchQueryWithId(id);
				} else {
					BugSenseHandler.sendException(new SQLiteException("insert: uri=" + uri + "\nvalues=" + values));
				}
				break;
			case PICTURE_UPLOADS:
				id = db.insert("picture_upload", null, values);
				if (id > 0) {
					retUri = ZPZipprsDataContract.PicturesUpload.buildPictureUploadUriWithId(id);
				} else {
					BugSenseHandler.sendException(new SQLiteException("insert: uri=" + uri + "\nvalues=" + values));
				}
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Observers are notified only after a row was really written, so a failed insert triggers
		// no refresh.
		if (id > 0 ) notifyChange();
		return retUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (DEBUG) {
			Log.d(TAG, String.format("query: uri=%s, projection=%s, selection=%s, selectionArgs=%s, sortOrder=%s", uri, Arrays.toString(projection), selection, selectionArgs, sortOrder));
		}

		int match = sUriMatcher.match(uri);
		// Every branch replaces c or throws, so the null check at the end only guards against a
		// null cursor returned by the database call.
		SQLiteDatabase db = mZpDataHelper.getReadableDatabase();
		Cursor c = null;
		switch (match) {
			case ZIPPRS:
				c = db.query("zipprs", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case ZALLEZO_PICTURES:
				c = db.query("zallezo_pictures", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case ZALLEZO_PICTURES_WITH_ZALLEZO_CODE:
				// For code URIs the caller's selection, arguments and sort order are discarded and
				// replaced by a match on the last path segment. SQLite LIKE without wildcards
				// compares ASCII letters case-insensitively, so "abc" also finds "ABC".
				selection = "zallezo LIKE ?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				c = db.query("zallezo_pictures", projection, selection, selectionArgs, null, null, null);
				break;
			case ZALLEZO_WITH_CODE:
				selection = "zallezo LIKE ?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				c = db.query("zipprs", projection, selection, selectionArgs, null, null, null);
				break;
			case ZALLEZO_SEARCH:
				// MATCH runs a full-text search on the FTS table, using the last segment as the
				// search expression.
				selection = ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME + " MATCH ?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				c = db.query(ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME, projection, selection, selectionArgs, null, null, null);
				break;
			case ZIPPRS_WITH_PICTURE:
				c = sQueryBuilder.query(db,
										projection,
										selection,
										selectionArgs,
										null,
										null,
										sortOrder);
				break;
			case ZALLEZO_WITH_PICTURE_FOR_ZALLEZO_CODE:
				String zallezoCode = uri.getLastPathSegment();
				// The column is qualified as "zipprs.zallezo" because the join exposes a zallezo
				// column from both tables, and an unqualified name would be ambiguous.
				selection = "zipprs.zallezo=?";
				selectionArgs = new String[]{zallezoCode};
				c = sQueryBuilder.query(db,
										projection,
										selection,
										selectionArgs,
										null,
										null,
										null);
				break;
			case RECENTLY_SEARCHED_ZALLEZO_CODES:
				c = db.query("recently_searched_zallezo_codes", projection, selection, selectionArgs, null, null,
							 sortOrder, "30");
				break;
			case PICTURE_UPLOADS:
				// The caller's sortOrder is ignored here and rows come back in the database's
				// default order.
				c = db.query("picture_upload", projection, selection, selectionArgs, null, null, null, null);
				break;
			case PICTURE_UPLOAD_WITH_ZALLEZO_CODE:
				selection = "zallezo LIKE ?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				c = db.query("picture_upload", projection, selection, selectionArgs, null, null, null);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		if (c != null) {
			// Cursors watch the base URI rather than their own URI, because notifyChange always
			// fires on the base URI.
			c.setNotificationUri(getContext().getContentResolver(), ZPZipprsDataContract.BASE_CONTENT_URI);
		}

		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (DEBUG) {
			Log.d(TAG, String.format("delete: uri=%s, selection=%s, selectionArgs=%s", uri, selection, Arrays.toString(selectionArgs)));
		}

		int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mZpDataHelper.getWritableDatabase();
		int affectedRows = 0;
		switch (match) {
			case ZIPPRS:
				// A null selection deletes every row in the table and returns the number removed.
				affectedRows = db.delete("zipprs", selection, selectionArgs);
				break;
			case RECENTLY_SEARCHED_ZALLEZO_CODES:
				affectedRows = db.delete("recently_searched_zallezo_codes", selection, selectionArgs);
				break;
			case RECENT_SEARCH_QUERIES_WITH_ZALLEZO_CODE:
				// Unlike ZALLEZO_WITH_CODE, which uses LIKE, this compares the code with "=", so
				// the match is case-sensitive.
				affectedRows = db.delete("recently_searched_zallezo_codes", "zallezo = ?", new String[]{uri.getLastPathSegment()});
				break;
			case ZALLEZO_WITH_CODE:
				// delete the zallezo with the code given in the uri
				affectedRows = db.delete("zipprs", "zallezo LIKE ?", new String[]{uri.getLastPathSegment()});
				break;
			case PICTURE_UPLOADS:
				affectedRows = db.delete("picture_upload", selection, selectionArgs);
				break;
			case PICTURE_UPLOAD_WITH_ZALLEZO_CODE:
				affectedRows = db.delete("picture_upload", "zallezo = ?", new String[]{uri.getLastPathSegment()});
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// This tests the caller's selection, not the clause built for code URIs. A call with no
		// selection therefore notifies observers even when zero rows were removed.
		if (selection == null || affectedRows != 0) {
			notifyChange();
		}

		return affectedRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (DEBUG) {
			Log.d(TAG, String.format("update: uri=%s, values=%s, selection=%s, selectionArgs=%s", uri, values, selection, Arrays.toString(selectionArgs)));
		}

		final int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mZpDataHelper.getWritableDatabase();
		int affectedRows = 0;
		switch (match) {
			case ZIPPRS:
				affectedRows = db.update("zipprs", values, selection, selectionArgs);
				break;
			case ZALLEZO_WITH_CODE:
				affectedRows = db.update("zipprs", values, "zallezo LIKE ?", new String[]{uri.getLastPathSegment()});
				break;
			case TOGGLE_FAVORITE:
				// Flips a text flag: 'false' becomes 'true', and anything else, including 'true'
				// and NULL, becomes 'false'. For example, a row holding NULL ends up as 'false'
				// rather than 'true'.
				db.execSQL("UPDATE zipprs SET __isFavorite=" +
								   "CASE __isFavorite " +
								   "WHEN 'false' THEN 'true' " +
								   "ELSE 'false' " +
								   "END " +
								   "WHERE zallezo=?", new Object[]{uri.getLastPathSegment()});
				// execSQL returns no count, so SQLite's changes() is read on the same connection
				// to learn how many rows the UPDATE just touched. If no row has that code,
				// affectedRows stays 0 and no notification is sent.
				Cursor c = db.rawQuery("SELECT changes()", null);
				try {
					if (c != null && c.moveToFirst()) {
						affectedRows = c.getInt(0);
						if (DEBUG) {
							Log.d(TAG, "Rows updated: " + affectedRows);
						}
					}
				} finally {
					// The cursor is closed in finally so a failure while reading the count does
					// not leak it.
					if (c != null) {
						c.close();
					}
				}
				break;
			case ZALLEZO_PICTURES:
				affectedRows = db.update("zallezo_pictures", values, selection, selectionArgs);
				break;
			case ZALLEZO_PICTURES_WITH_ZALLEZO_CODE:
				affectedRows = db.update("zallezo_pictures", values, "zallezo=?", new String[]{uri.getLastPathSegment()});
				break;
			case RECENT_SEARCH_QUERIES_WITH_ZALLEZO_CODE:
				affectedRows = db.update("recently_searched_zallezo_codes", values, "zallezo=?", new String[]{uri.getLastPathSegment()});
				break;
			case PICTURE_UPLOADS:
				affectedRows = db.update("picture_upload", values, selection, selectionArgs);
				break;
			case PICTURE_UPLOAD_WITH_ZALLEZO_CODE:
				affectedRows = db.update("picture_upload", values, "zallezo=?", new String[]{uri.getLastPathSegment()});
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Notifying only on a non-zero count avoids refreshing every cursor for updates that
		// changed nothing.
		if (affectedRows != 0) {
			notifyChange();
		}

		return affectedRows;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// The default ContentProvider implementation calls insert once for each value. That means
		// each row is written on its own and can trigger its own notification.
		return super.bulkInsert(uri, values);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

		// Operations applied below call back into this provider's insert, update and delete, which
		// run inside this transaction when they fetch the database from the same helper.
		SQLiteDatabase db = mZpDataHelper.getWritableDatabase();
		db.beginTransaction();
		ContentProviderResult[] results = null;
		try {
			int numOperations = operations.size();
			results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing the results array and index lets an operation use back-references to
				// rows produced by earlier operations in the same batch.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// If any operation throws, this line is skipped and endTransaction rolls back every
			// change in the batch. The exception then propagates to the caller.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return results;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return super.call(method, arg, extras);
	}

	private void notifyChange() {
		// Passing null as the observer means every registered observer is notified, including the
		// one belonging to the caller that made the change.
		getContext().getContentResolver().notifyChange(ZPZipprsDataContract.BASE_CONTENT_URI, null);
	}
}
