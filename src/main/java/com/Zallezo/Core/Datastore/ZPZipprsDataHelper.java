/*
 * Creates and opens the SQLite database behind the contract's tables: zipprs, zallezo_pictures, an
 * fts4 search table, recently searched codes and picture uploads. onCreate runs the CREATE
 * statements held in the instance fields. Every one of them uses IF NOT EXISTS, so onUpgrade can
 * run onCreate again on an existing database before handing off to ZPDBMigrationHelper. Triggers
 * keep zallezo_fts and the recent-search titles in step with zipprs. onOpen enables, on each
 * writable connection, the foreign-key and recursive-trigger settings that the cascade and the FTS
 * cleanup depend on.
 */
package com.Zallezo.Core.Datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Opens zallezoDB. Triggers mirror the zipprs table into zallezo_fts, using docid equal to the zipprs
 * rowid.
 */
public class ZPZipprsDataHelper extends SQLiteOpenHelper {

    // Log tag.
    private static final String TAG = ZPZipprsDataHelper.class.getSimpleName();

    // Debugging switch.
    private static final boolean DEBUG = true;

    // Database version and name.
    private static final int DATABASE_VERSION = 2;
    /**
     * Name of the database file. Changing it opens a new, empty database and leaves the old file
     * in place instead of migrating it.
     */
    private static final String DATABASE_NAME = "zallezoDB";

    /**
     * Passing a null cursor factory gives default cursors. SQLiteOpenHelper opens the database
     * only on the first getReadableDatabase or getWritableDatabase call, and that is when
     * onCreate, onUpgrade and onOpen run.
     */
    public ZPZipprsDataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * zallezo is UNIQUE ON CONFLICT REPLACE. Inserting an existing code removes the old row and
     * stores a new one, and with AUTOINCREMENT it gets a new _id.
     */
    private final String SQL_CREATE_ZALLEZO_MAIN_TABLE = "CREATE TABLE IF NOT EXISTS " + ZPZipprsDataContract.Zipprs.TABLE_NAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +


            ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +

            ZPZipprsDataContract.Zipprs.COLUMN_ASSUMED_TYPE + " TEXT, " +

            ZPZipprsDataContract.Zipprs.COLUMN_TITLE + " TEXT NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_ZP_TYPE + " INTEGER DEFAULT 2, " +

            ZPZipprsDataContract.Zipprs.COLUMN_USER_OBJECT_ID + " TEXT NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_IS_FAVORITE + " TEXT NOT NULL DEFAULT 'false', " +

            ZPZipprsDataContract.Zipprs.COLUMN_ZP_URL + " TEXT NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_COUNTRY_CODE + " TEXT NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_OBJECT_ID + " TEXT NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_LATITUDE + " REAL NOT NULL, " +
            ZPZipprsDataContract.Zipprs.COLUMN_LONGITUDE + " REAL NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_ADDRESS + " TEXT NOT NULL, " +
            ZPZipprsDataContract.Zipprs.COLUMN_FORMATTED_ADDRESS + " TEXT NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_CREATED_AT + " INTEGER NOT NULL, " +
            ZPZipprsDataContract.Zipprs.COLUMN_UPDATED_AT + " INTEGER NOT NULL, " +

            ZPZipprsDataContract.Zipprs.COLUMN_MAP_INFO + " TEXT, " +
            ZPZipprsDataContract.Zipprs.COLUMN_VERSION + " REAL NOT NULL," +



            ZPZipprsDataContract.Zipprs.COLUMN_INTERNAL_TYPE + " INTEGER NOT NULL, " + //this will be used to differentiate between different zallezo

            ZPZipprsDataContract.Zipprs.COLUMN_FULL_DATA + " TEXT NOT NULL" +
            ");";


    /**
     * Pictures link to zipprs by zallezo code. The cascade works only while foreign keys are on,
     * which onOpen sets. Several NULL media_id values do not conflict under UNIQUE.
     */
    private final String SQL_CREATE_ZALLEZO_PICTURES_TABLE = "CREATE TABLE IF NOT EXISTS " + ZPZipprsDataContract.ZallezoPictures.TABLE_NAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

            ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + " TEXT NOT NULL, " +

            ZPZipprsDataContract.ZallezoPictures.COLUMN_DEFAULT_URL + " TEXT NOT NULL, " +
            ZPZipprsDataContract.ZallezoPictures.COLUMN_THUMBNAIL_URL + " TEXT NOT NULL, " +
            ZPZipprsDataContract.ZallezoPictures.COLUMN_MEDIA_ID + " TEXT UNIQUE ON CONFLICT REPLACE, " +


            " FOREIGN KEY (" + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ") REFERENCES " +
            ZPZipprsDataContract.Zipprs.TABLE_NAME + " (" + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ")" +
            " ON DELETE CASCADE " + //Delete all images on deleting zallezo

            ");";


    /**
     * The triggers fill docid with the zipprs rowid and write only zallezo, title and
     * formatted_address. Those three are the searchable text, and the _id declared here is never
     * written by them.
     */
    private final String SQL_CREATE_ZALLEZO_FTS_TABLE =
            "CREATE VIRTUAL TABLE IF NOT EXISTS " + ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME + " USING fts4(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

                    ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + " TEXT NOT NULL REFERENCES " +
                    ZPZipprsDataContract.Zipprs.TABLE_NAME + "(" + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + "), " +

                    ZPZipprsDataContract.Zipprs.COLUMN_TITLE + " TEXT NOT NULL, " +
                    ZPZipprsDataContract.Zipprs.COLUMN_FORMATTED_ADDRESS + " TEXT NOT NULL, " +


                    "UNIQUE(" + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ") ON CONFLICT REPLACE" +

                    ")";

    /**
     * Copies each new zipprs row into zallezo_fts with docid = rowid, so a search hit maps back to
     * its zipprs row.
     */
    private final String SQL_CREATE_ZALLEZO_FTS_AFTER_INSERT_TRIGGER = "" +
            "CREATE TRIGGER IF NOT EXISTS zp_fts_after_insert " +
            "AFTER INSERT ON " + ZPZipprsDataContract.Zipprs.TABLE_NAME + " " +
            "BEGIN" +
            "    INSERT INTO " + ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME + "(docid, " + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ", " +
            ZPZipprsDataContract.Zipprs.COLUMN_TITLE + ", " + ZPZipprsDataContract.Zipprs.COLUMN_FORMATTED_ADDRESS + ") " +
            "VALUES(new.rowid, new." + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ", new." + ZPZipprsDataContract.Zipprs.COLUMN_TITLE +
            ", new." + ZPZipprsDataContract.Zipprs.COLUMN_FORMATTED_ADDRESS + ");" +
            " END;";

    /**
     * Works with zp_fts_before_update: that trigger drops the FTS row for old.rowid and this one
     * inserts a fresh row from the new values. Any update to a zipprs row is re-indexed this way,
     * not only changes to the title or the address.
     */
    private final String SQL_CREATE_ZALLEZO_FTS_AFTER_UPDATE_TRIGGER = "" +
            "CREATE TRIGGER IF NOT EXISTS zp_fts_after_update " +
            "AFTER UPDATE ON " + ZPZipprsDataContract.Zipprs.TABLE_NAME + " " +
            "BEGIN" +
            "    INSERT INTO " + ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME + "(docid, " + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ", " +
            ZPZipprsDataContract.Zipprs.COLUMN_TITLE + ", " + ZPZipprsDataContract.Zipprs.COLUMN_FORMATTED_ADDRESS + ") " +
            "VALUES(new.rowid, new." + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + ", new." + ZPZipprsDataContract.Zipprs.COLUMN_TITLE +
            ", new." + ZPZipprsDataContract.Zipprs.COLUMN_FORMATTED_ADDRESS + ");" +
            " END;";


    /**
     * Runs before the row changes, while old.rowid still names the FTS row to drop. Without it,
     * the insert in zp_fts_after_update would hit a docid that is already present.
     */
    private final String SQL_CREATE_ZALLEZO_FTS_BEFORE_UPDATE_TRIGGER = "" +
            "CREATE TRIGGER IF NOT EXISTS zp_fts_before_update " +
            "BEFORE UPDATE ON " + ZPZipprsDataContract.Zipprs.TABLE_NAME + " " +
            "BEGIN" +
            "    DELETE FROM " + ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME + " WHERE docid=old.rowid;" +
            "END;";

    /**
     * Removes the FTS row while old.rowid is still known, so no search hit points at a deleted
     * zallezo.
     */
    private final String SQL_CREATE_ZALLEZO_FTS_BEFORE_DELETE_TRIGGER = "" +
            "CREATE TRIGGER IF NOT EXISTS zp_fts_before_delete " +
            "BEFORE DELETE ON " + ZPZipprsDataContract.Zipprs.TABLE_NAME + " " +
            "BEGIN" +
            "    DELETE FROM " + ZPZipprsDataContract.Zipprs.FTS_TABLE_NAME + " WHERE docid=old.rowid;" +
            "END;";

    /**
     * title and createdAt may be NULL, which fits getRecentlySearchedZallezoContentValues leaving
     * createdAt out when it is given -1.
     */
    private final String SQL_CREATE_RECENT_SEARCH_QUERIES_TABLE = "CREATE TABLE IF NOT EXISTS " + ZPZipprsDataContract.RecentlySearchedZipprs.TABLE_NAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

            ZPZipprsDataContract.RecentlySearchedZipprs.COLUMN_ZALLEZO + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
            ZPZipprsDataContract.RecentlySearchedZipprs.COLUMN_TITLE + " TEXT, " +
            ZPZipprsDataContract.RecentlySearchedZipprs.COLUMN_CREATED_AT + " INTEGER" +


            ")";

    /**
     * zallezo has no foreign key here, so deleting a zipprs row leaves its upload rows in place,
     * unlike zallezo_pictures.
     */
    private final String SQL_CREATE_PICTURE_UPLOAD_TABLE =
            "CREATE TABLE IF NOT EXISTS " + ZPZipprsDataContract.PicturesUpload.TABLE_NAME + "(" +
                    ZPZipprsDataContract.PicturesUpload._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO + " TEXT NOT NULL, " +
                    ZPZipprsDataContract.PicturesUpload.COLUMN_UPLOAD_ID + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                    ZPZipprsDataContract.PicturesUpload.COLUMN_STATUS + " TEXT NOT NULL, " +
                    ZPZipprsDataContract.PicturesUpload.COLUMN_FILE_PATH + " TEXT NOT NULL, " +
                    ZPZipprsDataContract.PicturesUpload.COLUMN_CREATED_AT + " INTEGER NOT NULL" +
                    ")";


    /**
     * With neither BEFORE nor AFTER given, SQLite runs this trigger before the update. It fires
     * only for UPDATE statements that set title, and only when a recent-search row exists for the
     * old code; that row then gets the new title. A REPLACE caused by inserting an existing code
     * is a delete plus an insert, so it does not fire this trigger.
     */
    private final String SQL_CREATE_RECENT_SEARCH_TITLE_UPDATE_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS " + ZPZipprsDataContract.Zipprs.TABLE_NAME + "_title_update" +
                    " UPDATE OF " + ZPZipprsDataContract.Zipprs.COLUMN_TITLE + " ON " + ZPZipprsDataContract.Zipprs.TABLE_NAME +
                    " WHEN ((SELECT count() FROM " + ZPZipprsDataContract.RecentlySearchedZipprs.TABLE_NAME +
                    " WHERE " + ZPZipprsDataContract.RecentlySearchedZipprs.COLUMN_ZALLEZO + "=old.zallezo) > 0) BEGIN " +
                    "UPDATE " + ZPZipprsDataContract.RecentlySearchedZipprs.TABLE_NAME +
                    " SET " + ZPZipprsDataContract.RecentlySearchedZipprs.COLUMN_TITLE + "=new.title" +
                    " WHERE " + ZPZipprsDataContract.RecentlySearchedZipprs.COLUMN_ZALLEZO + "=old.zallezo; END;";


    /**
     * Because of IF NOT EXISTS, editing a CREATE string here changes only new databases. Changes
     * to tables that already exist have to be made in the migration step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG)
            Log.d(TAG, "onCreate()");

        // Create tables.
        db.execSQL(SQL_CREATE_ZALLEZO_MAIN_TABLE);
        // The foreign key's parent column, zipprs.zallezo, is declared UNIQUE, which SQLite needs
        // for the reference to resolve.
        db.execSQL(SQL_CREATE_ZALLEZO_PICTURES_TABLE);


        // The search table and its three triggers together keep exactly one FTS row per zipprs
        // row, with docid equal to that row's rowid.
        db.execSQL(SQL_CREATE_ZALLEZO_FTS_TABLE);
        db.execSQL(SQL_CREATE_ZALLEZO_FTS_AFTER_INSERT_TRIGGER);
        db.execSQL(SQL_CREATE_ZALLEZO_FTS_AFTER_UPDATE_TRIGGER);
        db.execSQL(SQL_CREATE_ZALLEZO_FTS_BEFORE_UPDATE_TRIGGER);
        db.execSQL(SQL_CREATE_ZALLEZO_FTS_BEFORE_DELETE_TRIGGER);

        //Recent Search Table
        db.execSQL(SQL_CREATE_RECENT_SEARCH_QUERIES_TABLE);

        //Zallezo Upload table
        db.execSQL(SQL_CREATE_PICTURE_UPLOAD_TABLE);

        //Recent Search title update trigger
        db.execSQL(SQL_CREATE_RECENT_SEARCH_TITLE_UPDATE_TRIGGER);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Enable foreign key constraints.
        if (!db.isReadOnly()) {
            // SQLite keeps foreign keys off for each new connection, so this runs on every open.
            // Without it, the ON DELETE CASCADE on zallezo_pictures does nothing.
            db.execSQL("PRAGMA foreign_keys = ON;");
            // Lets a REPLACE on zipprs fire zp_fts_before_delete, so the old FTS row is removed.
            db.execSQL("PRAGMA recursive_triggers = ON;");
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (DEBUG)
            Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Create tables again
        onCreate(sqLiteDatabase);

        // Runs after onCreate, so the migration sees every table and trigger in place, including
        // ones new to this version.
        ZPDBMigrationHelper.upgradeDatabase(sqLiteDatabase, oldVersion, newVersion);
    }
}
