/*
 * Moves data from the version 1 schema into the version 2 tables when the database is upgraded,
 * and handles only the 1-to-2 step. It reads each zallezo's JSON joined with its tag, converts
 * date strings to milliseconds, builds rows through ZPZipprsDataContract and inserts them into
 * zipprs and zallezo_pictures. It then copies pending uploads from pictures_upload into
 * picture_upload. The old tables are dropped and the lastNotificationSync preference is removed
 * whether or not the copy succeeded, and if any step threw, the user is logged out.
 */
package com.Zallezo.Core.Datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class (mainly static methods) to aid in safe database migrations.
 */
public class ZPDBMigrationHelper {
    
    /**
     * Any other version pair, such as a downgrade or a jump from 1 to 3, leaves the database
     * unchanged.
     */
    public static void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (newVersion == 2 && oldVersion == 1) {
                Cursor cursor = null;
                // Stays true unless every step of the migration completes
                boolean failedMigration = true;

                try {
                    // Rows for one zallezo are merged only when they come back next to each other,
                    // because only the previous code is compared.
                    cursor = db.rawQuery("SELECT m.zallezoString, m.zallezoCode, z.zallezoTag FROM masterSource AS m INNER JOIN zallezoTable AS z ON m.zallezoCode = z.zallezoCode ORDER BY m.zallezoCode", null);

                    // Each entry is the array from getContentValues: index 0 is the zipprs row and
                    // index 1, if present, is the zallezo_pictures row. Inserts wait until every
                    // joined row is read, so that a later tag for the same code can still change a
                    // collected row.
                    List<ContentValues[]> insertionValues = new ArrayList<>();

                    // The transaction starts after the query runs, and the finally block always
                    // ends it.
                    db.beginTransaction();

                    if (cursor != null && cursor.moveToFirst()) {
                        String prevCode = "";
                        ContentValues[] values = null;

                        do {
                            String zallezoString = cursor.getString(0);
                            String zallezoCode = cursor.getString(1);
                            String zallezoTag = cursor.getString(2);

                            JSONObject zallezoJson;
                            ZPConstants.Types type = null;

                            // A tag other than these three leaves type null. A null tag makes the
                            // String switch throw NullPointerException, which is caught and marks
                            // the migration as failed.
                            switch (zallezoTag) {
                                case "personal":
                                    type = ZPConstants.Types.MyZallezo;
                                    break;
                                case "favourite":
                                    type = ZPConstants.Types.FavoriteZallezo;
                                    break;
                                case "recent":
                                    type = ZPConstants.Types.RecentZallezo;
                                    break;
                            }

                            // The first row for a code builds the record, and later rows with the
                            // same code only adjust values[0].
                            if (!zallezoCode.equals(prevCode)) {
                                zallezoJson = new JSONObject(zallezoString);

                                if (zallezoJson.has("createdAt")) {
                                    // Stored date strings become millisecond values through
                                    // ZPUtils, and a record without createdAt gets 0L.
                                    zallezoJson.put("createdAt", ZPUtils.getDateTimeStampInMillies((String) zallezoJson.get("createdAt")));
                                } else {
                                    zallezoJson.put("createdAt", 0L);
                                }

                                if (zallezoJson.has("version")) {
                                    // getDouble accepts either a number or a numeric string, so
                                    // version is always stored as a double.
                                    zallezoJson.put("version", zallezoJson.getDouble("version"));
                                }

                                // updatedAt must be present, because get throws JSONException when
                                // it is absent and that aborts the copy.
                                zallezoJson.put("updatedAt", ZPUtils.getDateTimeStampInMillies((String) zallezoJson.get("updatedAt")));

                                ZPZallezoModel model = new ZPZallezoModel(zallezoJson);

                                values = ZPZipprsDataContract.getContentValues(model);
                                if (type == ZPConstants.Types.FavoriteZallezo) {
                                    // A favourite-tagged first row only sets the flag and leaves
                                    // the internal type as getContentValues set it.
                                    values[0].put("__isFavorite", "true");
                                }
                                insertionValues.add(values);
                            } else {
                                // Same zallezo seen again under another tag: merge into the row already collected
                                if (type == ZPConstants.Types.MyZallezo || type == ZPConstants.Types.RecentZallezo) {
                                    // Worked case: one code tagged "favourite" and then "personal"
                                    // first builds values with __isFavorite "true", and the second
                                    // row then sets COLUMN_INTERNAL_TYPE to MyZallezo's ordinal. A
                                    // later row with any other type, including null, sets the
                                    // favourite flag instead.
                                    values[0].put(ZPZipprsDataContract.Zipprs.COLUMN_INTERNAL_TYPE, type.ordinal());
                                } else {
                                    values[0].put("__isFavorite", "true");
                                }

                            }

                            prevCode = zallezoCode;
                        } while (cursor.moveToNext());
                    }

                    for (ContentValues[] value : insertionValues) {
                        // insertOrThrow turns a constraint failure into SQLException, which is
                        // caught and counts as a failed migration.
                        db.insertOrThrow("zipprs", null, value[0]);

                        // The picture row is written only when getContentValues returned a second
                        // element that is not null.
                        if (value.length == 2 && value[1] != null) {
                            db.insertOrThrow("zallezo_pictures", null, value[1]);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The second phase copies upload records. Each row is inserted as soon as it
                    // is read, with no merging.
                    cursor = db.query("pictures_upload", new String[]{"zallezo", "upload_id", "status", "abs_path", "json_str", "createdAt"}, null, null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            ContentValues value = new ContentValues();
                            value.put("zallezo", cursor.getString(0));
                            value.put("upload_id", cursor.getString(1));
                            value.put("status", cursor.getString(2));
                            value.put("abs_path", cursor.getString(3));
                            // createdAt is read as a long and copied into the new table unchanged.
                            value.put("createdAt", cursor.getLong(5));

                            db.insertOrThrow("picture_upload", null, value);
                        } while (cursor.moveToNext());
                    }
                    // Reached only after both copy phases finish without throwing.
                    failedMigration = false;
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } finally {
                    // The old tables are dropped in both outcomes, so the version 1 data is gone
                    // after this block runs.
                    db.execSQL("DROP TABLE IF EXISTS masterSource");
                    db.execSQL("DROP TABLE IF EXISTS zallezoTable");
                    db.execSQL("DROP TABLE IF EXISTS searchQueries");
                    db.execSQL("DROP TABLE IF EXISTS pictures_upload");
                    db.execSQL("DROP TABLE IF EXISTS notifications_table");
                    ZPPreferences.remove("lastNotificationSync");
                    // Marking the transaction successful here commits the drops, and also any rows
                    // inserted before a failure, whether or not the copy completed.
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // An exception can leave the second cursor open, so it is closed here if
                    // needed.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    if (failedMigration) {
                        // Runs after the transaction is committed and uses the application context
                        // rather than anything tied to db.
                        ZPUserOnboardingManager.sharedInstance().logOutWithFailedDBMigration(ZPApplication.getContext());
                    }
                }
            }
        }
    }
}
