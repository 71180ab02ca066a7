/*
 * Keeps notifications in a local SQLite table through one process-wide helper instance. objectId
 * is UNIQUE, so inserting a notification that is already stored is silently skipped. Single
 * inserts run on the caller's thread, while batch inserts run in an AsyncTask within one
 * transaction and report back through a callback. A row's status moves from "received" to "acted"
 * in updateNotificationStatus, after which onUpdateToServerSuccess sets isUpdatedToServer. The
 * list queries return at most the 100 newest rows, and inserts and status changes send the
 * "com.zallezo.notifupdated" local broadcast that ZPNotificationManager listens for.
 */
package com.Zallezo.Notifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.Zallezo.Common.ZPApplication;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPNotificationDBHelper extends SQLiteOpenHelper{
    private static ZPNotificationDBHelper sInstance;

    private static final String DATABASE_NAME = "notifications_db";
    private static final String DATABASE_TABLE = "notifications_table";
    private static final int DATABASE_VERSION = 1;

    private static final String COL_ID = "_id";
    private static final String COL_OBJECT_ID = "objectId";
    private static final String COL_CREATED_AT = "createdAt";
    private static final String COL_PAYLOAD = "payload";
    private static final String COL_PAYLOAD_ACTION = "action";
    private static final String COL_EXPIRY = "expiry";
    private static final String COL_STATUS = "status";
    private static final String COL_IS_UPDATED_TO_SERVER = "isUpdatedToServer";
    
    
    public interface ZPAddNotificationsCallback {
        public void onNotificationsAdded(Exception e);
    }

    private ZPNotificationDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Only the first call's context builds the helper; later context arguments are ignored.
     */
    public static ZPNotificationDBHelper getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ZPNotificationDBHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE objectId column is what makes CONFLICT_IGNORE and INSERT OR IGNORE skip
        // duplicates. Times are stored as epoch milliseconds, and isUpdatedToServer is 0 unless
        // set.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_OBJECT_ID + " TEXT UNIQUE, "
                + COL_CREATED_AT + " REAL, "
                + COL_PAYLOAD + " TEXT, "
                + COL_PAYLOAD_ACTION + " TEXT, "
                + COL_EXPIRY + " REAL, "
                + COL_STATUS + " TEXT, "
                + COL_IS_UPDATED_TO_SERVER + " INTEGER DEFAULT 0 "
        		+ ")";
        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public void deleteAllNotifications() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(DATABASE_TABLE, null, null);
    }

    /**
     * Returns the new row id, or -1 when the insert was ignored, for example because the objectId
     * is already stored. A payload without an "a" key makes getString throw, and that
     * JSONException escapes unchecked.
     */
    public long addNotification(ZPNotificationModel model){
        long rowId = -1;
        ContentValues values = new ContentValues();
        values.put(COL_PAYLOAD, model.getNotificationPayload().getPayload().toString());
        try {
            values.put(COL_PAYLOAD_ACTION,model.getNotificationPayload().getPayload().getString("a"));
        } catch (JSONException e) {
            // The type argument makes the compiler treat the throw as unchecked, but the object
            // thrown is still the original JSONException. The outer throw is never reached,
            // because the helper always throws.
            throw ZPNotificationDBHelper.<RuntimeException>rethrowUnchecked(e);
        }
        values.put(COL_CREATED_AT, model.getCreatedAt().getTime());
        values.put(COL_OBJECT_ID, model.getObjectId());
        values.put(COL_STATUS, model.getStatus());
        // When the flag is false the column is left out, so the table default of 0 applies.
        if (model.isUpdatedToServer()){
        	values.put(COL_IS_UPDATED_TO_SERVER, 1);
        }
        
        // A null expiry leaves the column NULL, which createNotificationModels reads back as no
        // expiry.
        if (model.getExpiry() != null) {
            values.put(COL_EXPIRY, model.getExpiry().getTime());
        }
        SQLiteDatabase writableDb = this.getWritableDatabase();
        rowId = writableDb.insertWithOnConflict(DATABASE_TABLE, null,values, SQLiteDatabase.CONFLICT_IGNORE);
        // The broadcast is sent only when a row was actually inserted, so ignored duplicates do
        // not trigger a reload.
        if (rowId != -1) {
            sendUpdateBroadcast();
        }
        return rowId;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure turns this cast into a no-op at runtime, so it cannot fail.
        throw (T) thrown;
    }

    /**
     * Returns at once. The list is copied into an array because execute takes varargs. The
     * callback runs later from onPostExecute on the main thread.
     */
    public void addNotifications(List<ZPNotificationModel> modelsToAdd, ZPAddNotificationsCallback callback){

        ZPNotificationModel[] modelsArray = new ZPNotificationModel[modelsToAdd.size()];
        modelsToAdd.toArray(modelsArray);
        new AddNotificationsInBackground(callback).execute(modelsArray);

    }

    public List<ZPNotificationModel> getAllNotifications(){
        SQLiteDatabase db = this.getReadableDatabase();
        // The LIMIT is appended to the order clause, giving ORDER BY createdAt DESC LIMIT 100, the
        // 100 newest rows.
        Cursor cur = db.query(DATABASE_TABLE,null,null,null,null,null, "createdAt DESC LIMIT 100");
        List<ZPNotificationModel> models = createNotificationModels(cur);
        cur.close();
        return models;
    }

    /**
     * Reads every row of the cursor into a new model; the caller owns the cursor and closes it. On
     * an empty cursor, moveToFirst leaves it after the last row, so the list comes back empty.
     */
    private List<ZPNotificationModel> createNotificationModels(Cursor cur) {
        int idColPos = cur.getColumnIndex(COL_OBJECT_ID);
        int createdAtColPos = cur.getColumnIndex(COL_CREATED_AT);
        int payloadColPos = cur.getColumnIndex(COL_PAYLOAD);
        int expiryColPos = cur.getColumnIndex(COL_EXPIRY);
        int statusColPos = cur.getColumnIndex(COL_STATUS);
        int isUpdatedToServerColPos = cur.getColumnIndex(COL_IS_UPDATED_TO_SERVER);
        List<ZPNotificationModel> models =  new ArrayList<ZPNotificationModel>();

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ZPNotificationModel model = new ZPNotificationModel();
           
            model.setObjectId(cur.getString(idColPos));
            model.setCreatedAt(new Date(cur.getLong(createdAtColPos)));
            if (!cur.isNull(expiryColPos)) {
                model.setExpiry(new Date(cur.getLong(expiryColPos)));
            }
            ZPNotificationPayload payload = null;
            try {
                payload = new ZPNotificationPayload(new JSONObject(cur.getString(payloadColPos)));
                model.setNotificationPayload(payload);
            } catch (JSONException e) {
                // A corrupted payload leaves the model without a payload.
            }
            // Status and the server flag are read back only here; the payload's "a" action column
            // is not read.
            model.setStatus(cur.getString(statusColPos));
            if (cur.getInt(isUpdatedToServerColPos) == 1){
            	model.setServerUpdateStatus(1);
            }
            models.add(model);
            cur.moveToNext();
        }
        return models;
    }

    /**
     * Sets the in-memory status before the database write, so the model reads as acted even when
     * no row matched. Returns true, and broadcasts, only when exactly one row changed. Returns
     * false with no write when the model is already acted.
     */
    public boolean updateNotificationStatus(ZPNotificationModel model){
        if (!model.isActed()){
            model.setStatus("acted");
            ContentValues values = new ContentValues();
            values.put(COL_STATUS, "acted");
            SQLiteDatabase db = this.getWritableDatabase();
            int updatedCount = 0;
            updatedCount = db.update(DATABASE_TABLE, values, COL_OBJECT_ID + " =? ", new String[] {model.getObjectId()});
            if (updatedCount == 1){
                sendUpdateBroadcast();
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;   //Not required to update since already acted.
        }
    }

    protected void sendUpdateBroadcast() {
        // This action string must match the IntentFilter in ZPNotificationManager, or the adapter
        // will not reload.
        Intent intent = new Intent("com.zallezo.notifupdated");
        LocalBroadcastManager.getInstance(ZPApplication.getContext()).sendBroadcast(intent);
    }

    public int getUnreadCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The LIMIT caps the count: 150 rows with status "received" count as 100.
        Cursor cur = db.query(DATABASE_TABLE, null, COL_STATUS + " =? ",new String[] {"received"}, null, null, "createdAt DESC LIMIT 100");
        int count = cur.getCount();
        cur.close();
        return count;

    }

    /**
     * Acted rows whose server update was never recorded.
     * ZPNotificationManager.updateFailedNotificationsToServer sends them again.
     */
    public List<ZPNotificationModel> getAllNotificationsWhichAreNotUpdatedToServer() {
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.query(DATABASE_TABLE, null, COL_IS_UPDATED_TO_SERVER + " = 0 AND "+ COL_STATUS + " =? ",new String[] {"acted"}, null, null, "createdAt DESC LIMIT 100");
        List<ZPNotificationModel> models = createNotificationModels(cur);
        cur.close();
        return models;
	}
    
    /**
     * Writes only for a model that is acted and not yet flagged, setting the in-memory flag first.
     * Returns true only when exactly one row changed, and sends no broadcast.
     */
    public boolean onUpdateToServerSuccess(ZPNotificationModel model){
        if (!model.isUpdatedToServer()){
        	if (model.isActed()){
	        	model.setServerUpdateStatus(1);
	            ContentValues values = new ContentValues();
	            values.put(COL_IS_UPDATED_TO_SERVER, 1);
	            SQLiteDatabase db = this.getWritableDatabase();
	            int updatedCount = 0;
	            updatedCount = db.update(DATABASE_TABLE, values, COL_OBJECT_ID + " =? ", new String[] {model.getObjectId()});
	            if (updatedCount == 1){
	                return true;
	            }
	            else{
	                return false;
	            }
        	}
        }
       return false;   //Not required to update if already updated or not acted.
    }
    

    /**
     * Raw AsyncTask: doInBackground returns null on success or the exception that stopped the
     * batch, and onPostExecute passes that result on to the callback.
     */
    private class AddNotificationsInBackground extends AsyncTask{

        ZPAddNotificationsCallback callback;

        public AddNotificationsInBackground(ZPAddNotificationsCallback completionCallback){
            callback = completionCallback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A ZPNotificationModel[] passed to raw execute(Object...) goes through as the varargs
            // array itself rather than being wrapped, so this cast succeeds.
            ZPNotificationModel[] modelsArray = (ZPNotificationModel[]) objects;
            return saveModels(modelsArray);
        }

        @Override
        protected void onPostExecute(Object e) {
            notifyCallback((Exception) e);
        }

        protected Exception saveModels(ZPNotificationModel...models ){

            SQLiteDatabase db = getWritableDatabase();
            // All inserts commit together; an exception skips setTransactionSuccessful, and
            // endTransaction then rolls back the whole batch.
            db.beginTransactionNonExclusive();

            try {
                SQLiteStatement insert = db.compileStatement(
                        "INSERT OR IGNORE INTO "
                                + DATABASE_TABLE
                                + " ("
                                + COL_OBJECT_ID
                                + ", "
                                + COL_CREATED_AT

                                + ", "
                                + COL_PAYLOAD

                                + ", "
                                + COL_PAYLOAD_ACTION

                                + ", "
                                + COL_EXPIRY
                                + ", "
                                + COL_STATUS
                                + ", "
                                + COL_IS_UPDATED_TO_SERVER
                                + ") VALUES (?, ?, ?, ?, ?, ?, ?)");


                for (ZPNotificationModel model : models) {

                    // bindString rejects null, so a model with a null objectId or status throws
                    // and aborts the batch.
                    insert.bindString(1, model.getObjectId());
                    insert.bindLong(2, model.getCreatedAt().getTime());
                    try {
                        insert.bindString(3, model.getNotificationPayload().getPayload().toString());
                        // A payload without an "a" key throws here and rolls back every row of the
                        // batch.
                        insert.bindString(4, model.getNotificationPayload().getPayload().getString("a"));
                    } catch (Exception e) {
                        throw e;
                    }
                    // When expiry is null, parameter 5 stays unbound and is written as NULL;
                    // clearBindings below keeps it from taking the previous row's value.
                    if (model.getExpiry()!= null) {
                        insert.bindLong(5, model.getExpiry().getTime());
                    }
                    insert.bindString(6, model.getStatus());
                    if (model.isUpdatedToServer()){
                    	insert.bindLong(7, 1);
                    } else {
                    	insert.bindLong(7, 0);
                    }
                    insert.execute();
                    insert.clearBindings();
                }

                db.setTransactionSuccessful();
            }
            catch(Exception e){
                // Reports the exception to BugSense and returns it; the finally block has already
                // rolled the batch back before the callback sees it.
                BugSenseHandler.sendException(e);
                return e;
            }
            finally {
                db.endTransaction();
            }

            return null;
        }

        /**
         * The update broadcast goes out only on success, and before the callback runs.
         */
        protected void notifyCallback(Exception e){

            if (e == null){
                sendUpdateBroadcast();
                callback.onNotificationsAdded(null);
            }
            else{
                callback.onNotificationsAdded(e);
            }
        }

    }
}
