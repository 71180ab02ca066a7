/*
 * Persists zallezo records, their picture rows, recently searched entries and pending picture
 * uploads through the ContentResolver, all through one lazily created shared instance. Model
 * writes turn each ZPZallezoModel into a pair of value sets from
 * ZPZipprsDataContract.getContentValues: the first for the zallezo row, the second for its picture
 * row. They are sent either one call at a time or as a ContentProviderOperation batch. Reads build
 * a selection from a Types value through getSelectionStringForType and map cursor rows back into
 * codes, models or counts. Batch and parse failures pass through checkAndRaiseRuntimeException,
 * which throws only in debug builds and otherwise lets the caller return false or a partial
 * result.
 */
package com.Zallezo.Core.Datastore;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPConstants.Types;
import com.Zallezo.Core.Datastore.ZPZipprsDataContract.PicturesUpload;
import com.Zallezo.Core.Datastore.ZPZipprsDataContract.RecentlySearchedZipprs;
import com.Zallezo.Core.Datastore.ZPZipprsDataContract.ZallezoPictures;
import com.Zallezo.Core.Datastore.ZPZipprsDataContract.Zipprs;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Pictures.ZPPictureUploadModel;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ZPDataStoreInterface by routing every read and write through the ContentResolver.
 * Writes go either as single calls or as batches applied to the "com.Zallezo" authority.
 */
public final class ZPSQLiteDataStore implements ZPDataStoreInterface {

	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static ZPSQLiteDataStore sDataStoreInstance = null;
	private static final String TAG = "ZPSQLiteDataStore";
	/**
	 * Read once when the class loads, while checkAndRaiseRuntimeException asks the build config
	 * again on every call.
	 */
	private static final boolean DEBUG = ZPBuildConfig.isDebugMode();

	private ZPSQLiteDataStore() {

	}

	/**
	 *
	 * @return the singleton object of the class
	 */
	public static ZPSQLiteDataStore getInstance() {

		if (sDataStoreInstance == null) {
			sDataStoreInstance = new ZPSQLiteDataStore();
		}
		return sDataStoreInstance;
	}

	@Override
	public boolean addZipprsToPersonal(Context context, List<ZPZallezoModel> zipprs) {

		return addZipprs(context, zipprs, ZPConstants.Types.MyZallezo);
	}

	/**
	 * Method to add list of given Zips
	 *
	 * @param context
	 * @param zipprs
	 * @param zallezoType
	 * @return true if operation is successful, false otherwise.
	 */
	private boolean addZipprs(Context context, List<ZPZallezoModel> zipprs, Types zallezoType) {

		// Stays false unless applyBatch returns without throwing. An empty list builds an empty
		// batch and still returns true.
		boolean result = false;
		ArrayList<ContentProviderOperation> zallezoBatchUpdateList = new ArrayList<ContentProviderOperation>();
		for (ZPZallezoModel zp : zipprs) {

			// Index 0 holds the zallezo row and index 1 the picture row. Index 1 is null when there
			// are no picture values.
			final ContentValues[] zallezoUpdateValues = ZPZipprsDataContract.getContentValues(zp);
			// Each zallezo insert is queued ahead of its own picture insert, so the batch keeps that
			// pairing in order.
			zallezoBatchUpdateList.add(ContentProviderOperation.newInsert(Zipprs.CONTENT_URI).withValues(zallezoUpdateValues[0]).build());
			if (zallezoUpdateValues[1] != null) {
				zallezoBatchUpdateList.add(ContentProviderOperation.newInsert(ZallezoPictures.CONTENT_URI).withValues(zallezoUpdateValues[1]).build());
			}
		}

		try {
			// If any queued operation fails, OperationApplicationException skips the assignment
			// below, and in release builds the method returns false.
			context.getContentResolver().applyBatch("com.Zallezo", zallezoBatchUpdateList);
			result = true;
		} catch (RemoteException remoteException) {
			remoteException.printStackTrace();
			checkAndRaiseRuntimeException(context, remoteException);
		} catch (OperationApplicationException operationApplicationException) {
			operationApplicationException.printStackTrace();
			checkAndRaiseRuntimeException(context, operationApplicationException);
		}
		return result;
	}

	@Override
	public boolean addZallezoToPersonal(Context context, ZPZallezoModel zallezoModel) {

		return addZallezo(context, zallezoModel, ZPConstants.Types.MyZallezo);
	}

	/**
	 * Method to add zallezo
	 *
	 * @param context
	 * @param zallezoModel
	 * @param zallezoType
	 * @return true if operation is successful, false otherwise.
	 */
	private boolean addZallezo(Context context, ZPZallezoModel zallezoModel, Types zallezoType) {

		// Starts true so each insert can only clear it. When both value sets are null nothing is
		// written and true is returned.
		boolean result = true;

		final ContentValues[] zallezoUpdateValues = ZPZipprsDataContract.getContentValues(zallezoModel);
		if (zallezoUpdateValues[0] != null) {
			// ContentResolver.insert gives null when the provider inserts nothing, which clears
			// result. The picture insert below still runs either way.
			final Uri insertedZallezoUri = context.getContentResolver().insert(Zipprs.CONTENT_URI, zallezoUpdateValues[0]);
			result &= insertedZallezoUri != null;
		}
		if (zallezoUpdateValues[1] != null) {
			final Uri insertedZallezoPictureUri = context.getContentResolver().insert(ZallezoPictures.CONTENT_URI, zallezoUpdateValues[1]);
			result &= insertedZallezoPictureUri != null;
		}
		return result;
	}

	@Override
	public boolean toggleFavorite(Context context, String zallezoCode) {

		final Uri zallezoToggleFavoriteUri = Zipprs.buildToggleFavoriteUriWithZallezoCode(zallezoCode);
		// No values are passed because the toggle URI itself names the change. Only exactly one
		// updated row counts as success, so 0 rows and 2 rows both return false.
		final int count = context.getContentResolver().update(zallezoToggleFavoriteUri, null, null, null);
		return count == 1;
	}

	@Override
	public boolean toggleFavorites(Context context, List<String> zallezoCodes) {

		return toggleZipprs(context, zallezoCodes);
	}

	/**
	 * This method toggles the favorite state of the given zipprs
	 *
	 * @param context
	 * @param zallezoCodes
	 * @return true if operation is successful, false otherwise.
	 */
	private boolean toggleZipprs(Context context, List<String> zallezoCodes) {

		boolean result = false;
		ArrayList<ContentProviderOperation> zallezoToggleOperationList = new ArrayList<ContentProviderOperation>();
		// One placeholder entry keeps the values non-empty, because ContentProviderOperation
		// rejects an update built with no values. The same instance is shared by every operation
		// in the batch.
		final ContentValues emptyContentValues = new ContentValues();
		emptyContentValues.put("empty_str", "");
		// toggle the favorite state of each zallezo in database
		for (String zallezoCode : zallezoCodes) {
			final Uri zallezoToggleFavoriteUri = Zipprs.buildToggleFavoriteUriWithZallezoCode(zallezoCode);
			zallezoToggleOperationList.add(ContentProviderOperation.newUpdate(zallezoToggleFavoriteUri).withValues(emptyContentValues).build());
		}

		try {
			// Every toggle is sent in one batch, and success means only that applyBatch returned
			// without an exception, not how many rows changed.
			context.getContentResolver().applyBatch("com.Zallezo", zallezoToggleOperationList);
			result = true;
		} catch (RemoteException remoteException) {
			remoteException.printStackTrace();
			checkAndRaiseRuntimeException(context, remoteException);
		} catch (OperationApplicationException operationApplicationException) {
			operationApplicationException.printStackTrace();
			checkAndRaiseRuntimeException(context, operationApplicationException);
		}
		return result;
	}

	@Override
	public boolean addZipprsToReceived(Context context, List<ZPZallezoModel> zipprs) {

		return addZipprs(context, zipprs, ZPConstants.Types.RecentZallezo);

	}

	@Override
	public boolean addZallezoToReceived(Context context, ZPZallezoModel zallezoModel) {

		return addZallezo(context, zallezoModel, ZPConstants.Types.RecentZallezo);
	}

	@Override
	public boolean updateZallezoModel(Context context, ZPZallezoModel zallezoModel) {

		// Starts true and is combined with each step, so any step that touches no row makes the
		// whole call false.
		boolean isUpdated = true;

		final ContentValues[] zallezoUpdateValues = ZPZipprsDataContract.getContentValues(zallezoModel);
		if (zallezoUpdateValues[0] != null) {
			final Uri zallezoUri = Zipprs.buildUriWithZallezoCode(zallezoModel.getZallezoCode());
			final int updatedEntries = context.getContentResolver().update(zallezoUri, zallezoUpdateValues[0], null, null);
			// A missing zallezo row makes the result false, but the picture step below still runs.
			isUpdated &= updatedEntries > 0;
		}
		if (zallezoUpdateValues[1] != null) {

			// Decides between updating and inserting the picture row by querying the picture table
			// for this code first.
			if (isZallezoHasPicture(context, zallezoModel.getZallezoCode())) {
				final Uri zallezoPictureUri = ZallezoPictures.buildUriWithZallezoCode(zallezoModel.getZallezoCode());
				// The zallezo key is dropped only for the update, so the existing picture row keeps
				// its code. The insert branch keeps the key because a new row needs it.
				if (zallezoUpdateValues[1].containsKey("zallezo")) {
					zallezoUpdateValues[1].remove("zallezo");
				}
				isUpdated &= context.getContentResolver().update(zallezoPictureUri, zallezoUpdateValues[1], null, null) > 0;
			} else {
				// The picture values still hold the zallezo key here, which links the new row to
				// its zallezo.
				final Uri zallezoPictureInsertUri = context.getContentResolver().insert(ZallezoPictures.CONTENT_URI, zallezoUpdateValues[1]);
				isUpdated &= zallezoPictureInsertUri != null;
				if (DEBUG) {
					Log.d(TAG, "New picture inserted at " + zallezoPictureInsertUri);
				}
			}
		}
		return isUpdated;
	}

	/**
	 * Method to check if  zallezo has picture
	 *
	 * @param context
	 * @param zallezoCode
	 * @return true if exists, false otherwise
	 */
	private boolean isZallezoHasPicture(Context context, String zallezoCode) {

		final Uri zallezoPictureUri = ZallezoPictures.buildUriWithZallezoCode(zallezoCode);
		// Only the presence of rows matters, so a single column is projected.
		final Cursor cursor = context.getContentResolver().query(zallezoPictureUri, new String[]{
				"zallezo"
		}, null, null, null);
		boolean isExists = false;
		try {
			// A null cursor counts as no picture.
			isExists = cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExists;
	}

	/**
	 * Method to get all records from the zallezo picture table
	 *
	 * @param context
	 * @return List containing zallezo codes
	 */
	private List<String> getAllZipprsWithPicture(Context context) {

		// One column is projected and read back by index 0 below.
		final Cursor cursor = context.getContentResolver().query(ZallezoPictures.CONTENT_URI, new String[]{
				"zallezo"
		}, null, null, null);
		List<String> zallezoCodeList = new ArrayList<String>();
		try {
			// moveToFirst is false on an empty result, so an empty table gives an empty list.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					zallezoCodeList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return zallezoCodeList;
	}

	/**
	 * Method to get all zallezo codes from the zallezo table where there is no corresponding zallezo picture available
	 *
	 * @param context
	 * @return List containing zallezo codes
	 */
	private List<String> getAllZipprsWithNoPicture(Context context) {

		// This is a set difference on zallezo codes. removeAll drops every occurrence of each code
		// that has a picture.
		List<String> zipprsWithPicture = getAllZipprsWithPicture(context);
		List<String> zallezoCodeList = getAllZallezoCodes(context);
		// Example: zallezo codes [A, B, C] with picture codes [B] leave [A, C].
		zallezoCodeList.removeAll(zipprsWithPicture);
		return zallezoCodeList;
	}

	@Override
	public boolean updateZallezoModels(Context context, List<ZPZallezoModel> zallezoList) {

		// Becomes true only after the whole batch applies without an exception.
		boolean isUpdated = false;

		ArrayList<ContentProviderOperation> zallezoUpdateList = new ArrayList<ContentProviderOperation>();
		for (ZPZallezoModel zp : zallezoList) {
			final ContentValues[] zallezoUpdateValues = ZPZipprsDataContract.getContentValues(zp);

			// update zallezo model
			if (zallezoUpdateValues[0] != null) {

				zallezoUpdateList.add(ContentProviderOperation.newUpdate(Zipprs.buildUriWithZallezoCode(zp.getZallezoCode())).withValues(zallezoUpdateValues[0])
						.build());
			}

			// update zallezo picture values
			if (zallezoUpdateValues[1] != null) {

				// Each check queries the database as it stands before the batch runs, so it does
				// not see a picture insert queued for the same code earlier in this loop.
				if (isZallezoHasPicture(context, zp.getZallezoCode())) {
					if (zallezoUpdateValues[1].containsKey("zallezo")) {
						zallezoUpdateValues[1].remove("zallezo");
					}
					zallezoUpdateList.add(ContentProviderOperation.newUpdate(ZallezoPictures.buildUriWithZallezoCode(zp.getZallezoCode())).withValues(zallezoUpdateValues[1]).build());
				} else {
					zallezoUpdateList.add(ContentProviderOperation.newInsert(ZallezoPictures.CONTENT_URI).withValues(zallezoUpdateValues[1]).build());
				}
			}
		}

		try {
			context.getContentResolver().applyBatch("com.Zallezo", zallezoUpdateList);
			isUpdated = true;
		} catch (RemoteException remoteException) {
			remoteException.printStackTrace();
			checkAndRaiseRuntimeException(context, remoteException);
		} catch (OperationApplicationException operationApplicationException) {
			operationApplicationException.printStackTrace();
			checkAndRaiseRuntimeException(context, operationApplicationException);
		}
		return isUpdated;
	}

	@Override
	public boolean deleteZallezo(Context context, String zallezoCode) {

		// The owned check must run before the Zipprs row is deleted, because isZallezoExists queries
		// that same table. Reversing the order would always leave the recently searched entry
		// behind.
		if (isZallezoExists(context, zallezoCode, Types.MyZallezo)) {
			context.getContentResolver().delete(RecentlySearchedZipprs.buildUriWithZallezoCode(zallezoCode), null, null);
		}
		final Uri zallezoDeleteUri = Zipprs.buildUriWithZallezoCode(zallezoCode);
		// Only the Zipprs rows are counted. The recently searched and pending upload deletes do
		// not affect the returned value.
		final int deletedEntries = context.getContentResolver().delete(zallezoDeleteUri, null, null);
		// delete the record from pending upload table
		if (hasPendingUpload(context, zallezoCode)) {
			final Uri pendingUploadDeleteUri = PicturesUpload.buildUriWithZallezoCode(zallezoCode);
			context.getContentResolver().delete(pendingUploadDeleteUri, null, null);
		}
		return deletedEntries > 0;
	}

	/**
	 * True when the pending upload table has at least one row for the code, taken from
	 * moveToFirst.
	 */
	private boolean hasPendingUpload(Context context, String zallezoCode) {
		final Cursor pendingUploadCursor = context.getContentResolver().query(PicturesUpload.buildUriWithZallezoCode(zallezoCode),
				new String[]{
						"zallezo"
				}, null, null, null);
		boolean canDelete = false;
		try {
			if (pendingUploadCursor != null) {
				canDelete = pendingUploadCursor.moveToFirst();
			}
		} finally {
			if (pendingUploadCursor != null && !pendingUploadCursor.isClosed()) {
				pendingUploadCursor.close();
			}
		}
		return canDelete;
	}

	@Override
	public boolean deleteZipprs(Context context, List<String> zallezoCodes) {

		boolean result = false;
		ArrayList<ContentProviderOperation> zallezoDeleteList = new ArrayList<ContentProviderOperation>();
		for (String zallezoCode : zallezoCodes) {
			// These checks run while the list is built, before any delete is applied, so the owned
			// row is still present when tested, matching the order kept in deleteZallezo.
			if(isZallezoExists(context, zallezoCode, Types.MyZallezo)){
				zallezoDeleteList.add(ContentProviderOperation.newDelete(RecentlySearchedZipprs.buildUriWithZallezoCode(zallezoCode)).build());
			}
			zallezoDeleteList.add(ContentProviderOperation.newDelete(Zipprs.buildUriWithZallezoCode(zallezoCode)).build());

			// delete the record from pending upload table
			if (hasPendingUpload(context, zallezoCode)) {
				zallezoDeleteList.add(ContentProviderOperation.newDelete(PicturesUpload.buildUriWithZallezoCode(zallezoCode)).build());
			}
		}
		try {
			// All deletes for all codes go in one call. The result only says applyBatch did not
			// throw.
			context.getContentResolver().applyBatch("com.Zallezo", zallezoDeleteList);
			result = true;
		} catch (RemoteException remoteException) {
			remoteException.printStackTrace();
			checkAndRaiseRuntimeException(context, remoteException);
		} catch (OperationApplicationException operationApplicationException) {
			operationApplicationException.printStackTrace();
			checkAndRaiseRuntimeException(context, operationApplicationException);
		}
		return result;
	}

	@Override
	public boolean deleteAllZipprs(Context context) {

		boolean isDeleted = false;
		final Uri zallezoDeleteUri = Zipprs.CONTENT_URI;
		// True only when at least one zallezo row was removed, so an already empty table gives
		// false.
		isDeleted = context.getContentResolver().delete(zallezoDeleteUri, null, null) > 0;
		return isDeleted;
	}

	@Override
	public ZPZallezoModel getZallezoModel(Context context, String zallezoCode) {

		final Uri zallezoUri = Zipprs.buildUriWithZallezoCode(zallezoCode);
		ZPZallezoModel zallezoModel = null;
		final Cursor cursor = context.getContentResolver().query(zallezoUri, new String[]{
				"zallezo_full_data"
		}, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				try {
					// The whole model is rebuilt from the JSON text stored in zallezo_full_data. A
					// parse failure is only logged, and null is returned, the same as for a
					// missing row.
					zallezoModel = new ZPZallezoModel(new JSONObject(cursor.getString(0)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return zallezoModel;
	}

	@Override
	public List<String> getOwnedZallezoCodes(Context context) {

		return getZallezoCodesByType(context, Types.MyZallezo);
	}

	@Override
	public List<String> getFavoriteZallezoCodes(Context context) {

		return getZallezoCodesByType(context, Types.FavoriteZallezo);
	}

	@Override
	public List<String> getReceivedZallezoCodes(Context context) {

		return getZallezoCodesByType(context, Types.RecentZallezo);
	}

	@Override
	public List<String> getAllZallezoCodes(Context context) {

		// A null type yields no selection, so the code of every zallezo row is returned.
		return getZallezoCodesByType(context, null);
	}

	@Override
	public List<ZPZallezoModel> getOwnedZallezoModels(Context context) {

		return getZallezoModels(context, Types.MyZallezo);
	}

	@Override
	public List<ZPZallezoModel> getFavoriteZallezoModels(Context context) {

		return getZallezoModels(context, Types.FavoriteZallezo);
	}

	@Override
	public List<ZPZallezoModel> getReceivedZallezoModels(Context context) {

		return getZallezoModels(context, Types.RecentZallezo);
	}

	@Override
	public List<String> getZallezoCodesByType(Context context, Types zallezoType) {

		// Codes come back in whatever order the provider returns, since no sort order is passed.
		final String selection = getSelectionStringForType(zallezoType);
		final Cursor cursor = context.getContentResolver().query(Zipprs.CONTENT_URI, new String[]{
				"zallezo"
		}, selection, null, null);
		List<String> zippers = new ArrayList<String>();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					zippers.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return zippers;
	}

	/**
	 * Method to fetch selection string for given zallezo type
	 *
	 * @param zallezoType
	 * @return String representing selection query
	 */
	private String getSelectionStringForType(Types zallezoType) {

		// A null type means no filter, so every zallezo row is returned or counted.
		String selection = null;
		if (zallezoType == null) {
			selection = null;
		} else if (zallezoType == Types.FavoriteZallezo) {
			// Favorites are matched on the __isFavorite text column holding 'true', not on the
			// internal type column.
			selection = "__isFavorite='true'";
		} else {
			// Other types compare the internal type column with the enum ordinal, for example a
			// type with ordinal 2 gives COLUMN_INTERNAL_TYPE + "=2". Reordering the Types
			// constants would change which stored rows match.
			selection = Zipprs.COLUMN_INTERNAL_TYPE + "=" + zallezoType.ordinal();
		}
		return selection;
	}

	/**
	 * Method to fetch ZPZallezoModel list for given zallezo type
	 *
	 * @param context
	 * @param zallezoType
	 * @return List<ZPZallezoModel>
	 */
	private List<ZPZallezoModel> getZallezoModels(Context context, Types zallezoType) {

		final String selection = getSelectionStringForType(zallezoType);
		// Rows come newest updatedAt first.
		final Cursor cursor = context.getContentResolver().query(Zipprs.CONTENT_URI, new String[]{
				"zallezo_full_data"
		}, selection, null, "updatedAt DESC");
		List<ZPZallezoModel> zippers = new ArrayList<ZPZallezoModel>();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// A JSONException on any row ends the loop. Rows parsed before it stay in the
					// list, and that partial list is what release builds return.
					zippers.add(new ZPZallezoModel(new JSONObject(cursor.getString(0))));
				} while (cursor.moveToNext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			checkAndRaiseRuntimeException(context, e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return zippers;
	}

	@Override
	public List<ZPZallezoModel> getAllZallezoModels(Context context) {

		return getZallezoModels(context, null);
	}

	@Override
	public int getPersonalZipprsCount(Context context) {

		return getZipprsCountByType(context, ZPConstants.Types.MyZallezo);
	}

	@Override
	public int getZipprsCountByType(Context context, Types zallezoType) {

		final String selection = getSelectionStringForType(zallezoType);
		final Cursor cursor = context.getContentResolver().query(Zipprs.CONTENT_URI, new String[]{
				"zallezo"
		}, selection, null, null);
		int zipprsCount = 0;
		try {
			if (cursor != null) {
				// getCount gives the number of matching rows, and a null cursor counts as 0.
				zipprsCount = cursor.getCount();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return zipprsCount;
	}

	/**
	 * Checks whether a zallezo exists in the database with the given zallezo code
	 *
	 * @param zallezoCode
	 * @return true if zallezo exists, false otherwise.
	 */
	@Override
	public boolean isZallezoExists(Context context, String zallezoCode) {
		// The code is carried in the URI, so no selection is passed, and any returned row makes
		// the result true.
		final Cursor cursor = context.getContentResolver().query(Zipprs.buildUriWithZallezoCode(zallezoCode), new String[]{
						"zallezo"
				}, null,
				null, null);
		boolean isExists = false;
		try {
			isExists = cursor != null && cursor.moveToFirst();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isExists;
	}

	/**
	 * Checks whether a zallezo with given zallezo type exists in the database with the given zallezo code
	 *
	 * @param zallezoCode
	 * @param zallezoType
	 * @return true if zallezo exists, false otherwise.
	 */
	@Override
	public boolean isZallezoExists(Context context, String zallezoCode, Types zallezoType) {
		// zallezoType must be non-null here. A null type makes the selection end in the literal text
		// null.
		final String selection = "zallezo=? AND " + getSelectionStringForType(zallezoType);
		// The code is bound to the ? placeholder, while the type part is literal text from
		// getSelectionStringForType. Example: FavoriteZallezo gives zallezo=? AND
		// __isFavorite='true'.
		final String[] selectionArgs = new String[]{
				zallezoCode
		};
		final Cursor cursor = context.getContentResolver().query(Zipprs.CONTENT_URI, new String[]{
						"zallezo"
				}, selection,
				selectionArgs, null);
		boolean isExists = false;
		try {
			isExists = cursor != null && cursor.moveToFirst();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isExists;
	}

	@Override
	public Loader<Cursor> getLoader(Context context, Types zallezoType) {

		final String selection = getSelectionStringForType(zallezoType);
		// CursorLoader runs this query off the main thread. It uses ZallezoStripQuery.PROJECTION
		// with the same type filter as the other reads, newest updatedAt first.
		return new CursorLoader(context, ZPZipprsDataContract.buildZipprsWithPictures(), ZPZipprsDataContract.ZallezoStripQuery.PROJECTION, selection,
				null, "updatedAt DESC");
	}

	@Override
	public Cursor getSearchResults(Context context, String query) {

		final Uri searchUri = Zipprs.buildSearchUri(query);
		// The cursor is returned open, so closing it is left to the caller.
		return context.getContentResolver().query(searchUri, Zipprs.SearchQuery.PROJECTION, null, null, null);
	}

	@Override
	public Cursor getRecentlySearchedZipprs(Context context) {

		final Uri recentlySearchedZallezoUri = RecentlySearchedZipprs.CONTENT_URI;
		final String[] projection = RecentlySearchedZipprs.RecentlySearchedZipprsQuery.PROJECTION;
		// Newest createdAt first, and the returned cursor is left open for the caller to close.
		return context.getContentResolver().query(recentlySearchedZallezoUri, projection, null, null, "createdAt DESC");
	}

	@Override
	public boolean addRecentlySearchedZallezo(Context context, ZPZallezoModel zallezoModel) {

		try {
			// Only SQLiteException is caught. True is returned once insert returns, whatever URI
			// it gives back.
			final ContentValues recentlySearchedZallezoContentValue = ZPZipprsDataContract.getRecentlySearchedZallezoContentValues(zallezoModel,
					System.currentTimeMillis());
			context.getContentResolver().insert(RecentlySearchedZipprs.CONTENT_URI, recentlySearchedZallezoContentValue);
			return true;
		} catch (SQLiteException sqLiteException) {
			checkAndRaiseRuntimeException(context, sqLiteException);
		}
		return false;
	}

	@Override
	public boolean deleteAllRecentlySearchedZipprs(Context context) {
		// True only when at least one recently searched row was removed.
		return context.getContentResolver().delete(RecentlySearchedZipprs.CONTENT_URI, null, null) > 0;
	}

	@Override
	public List<ZPPictureUploadModel> getAllPendingUploads(Context context) {

		List<ZPPictureUploadModel> picturesToUpload = new ArrayList<ZPPictureUploadModel>();
		// Only rows whose status is pending are returned, oldest createdAt first, so rows marked
		// uploading are left out.
		final Cursor pendingUploadCursor = context.getContentResolver().query(PicturesUpload.CONTENT_URI,
				PicturesUpload.PictureUploadQuery.PROJECTION,
				"status=?",
				new String[]{
						"pending"
				},
				"createdAt ASC");
		try {
			if (pendingUploadCursor != null && pendingUploadCursor.moveToFirst()) {
				do {
					final ZPPictureUploadModel uploadModel = new ZPPictureUploadModel();
					// Columns are read by position, so PictureUploadQuery.PROJECTION must list
					// code, upload id, status and path in this order.
					uploadModel.setZallezoCode(pendingUploadCursor.getString(0));
					uploadModel.setUploadId(pendingUploadCursor.getString(1));
					uploadModel.setUploadStatus(pendingUploadCursor.getString(2));
					uploadModel.setAbsolutePathUri(pendingUploadCursor.getString(3));
					picturesToUpload.add(uploadModel);
				} while (pendingUploadCursor.moveToNext());
			}
		} finally {
			if (pendingUploadCursor != null && !pendingUploadCursor.isClosed()) {
				pendingUploadCursor.close();
			}
		}
		return picturesToUpload;
	}

	@Override
	public void onUploadStatusChanged(Context context, String status, String zallezoCode, String uploadId) {
		final Uri pendingUploadUri = PicturesUpload.buildUriWithZallezoCode(zallezoCode);
		final ContentValues pendingUploadContentValues = new ContentValues();
		pendingUploadContentValues.put("status", status);
		pendingUploadContentValues.put("upload_id", uploadId);

		// A switch on a String throws NullPointerException when status is null. Any status other
		// than these three changes nothing.
		switch (status) {
			case "pending":
			case "uploading":
				context.getContentResolver().update(pendingUploadUri, pendingUploadContentValues, null, null);
				break;
			case "completed":
				// A completed upload has its row removed rather than updated, so it no longer
				// shows up in getAllPendingUploads.
				context.getContentResolver().delete(pendingUploadUri, null, null);
				break;
		}
	}

	@Override
	public void addUpload(Context context, String zallezoCode, String filePath, String uploadId) {
		final ContentValues pendingUploadValues = new ContentValues();
		pendingUploadValues.put("zallezo", zallezoCode);
		pendingUploadValues.put("abs_path", filePath);
		pendingUploadValues.put("upload_id", uploadId);
		pendingUploadValues.put("status", "pending");
		// New uploads start as pending with the current time, which getAllPendingUploads uses to
		// return the oldest first.
		pendingUploadValues.put("createdAt", System.currentTimeMillis());
		context.getContentResolver().insert(PicturesUpload.CONTENT_URI, pendingUploadValues);
	}

	@Override
	public void clearUploads(Context context) {
		final Uri contentUri = PicturesUpload.CONTENT_URI;
		// Removes every upload row whatever its status.
		context.getContentResolver().delete(contentUri, null, null);
	}

	private void checkAndRaiseRuntimeException(Context context, Exception exception) {

		// In debug builds the exception is reported and rethrown unchecked, keeping only its
		// message. In release builds nothing happens, and the caller goes on to its false or
		// partial result.
		if (ZPBuildConfig.isDebugMode()) {
			BugSenseHandler.sendException(exception);
			throw new RuntimeException(exception.getMessage());
		}
	}
}
