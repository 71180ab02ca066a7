/*
 * Defines the content URIs, MIME types, table and column names and cursor projections for the
 * zallezo provider, and turns a ZPZallezoModel into the ContentValues rows written to it. Each
 * nested class describes one table (zipprs, zallezo_pictures, recently_searched_zallezo_codes or
 * picture_upload), and its URI builders append a zallezo code or a row id under that table's path.
 * getContentValues splits one model into a zipprs row and an optional picture row. With foreign
 * keys on, as ZPZipprsDataHelper.onOpen sets them, the zipprs row must exist before its picture
 * row is inserted.
 */
package com.Zallezo.Core.Datastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Pictures.ZPPictureModel;
import com.bugsense.trace.BugSenseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contract for the provider under authority "com.Zallezo": URIs, MIME types, table and column names,
 * and projections with their column indexes. When a projection changes, its COL_ constants must
 * change with it.
 */
public final class ZPZipprsDataContract {

    public static final String CONTENT_AUTHORITY = "com.Zallezo";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * One path segment per table, plus zipprs_with_picture, which names no table in this contract
     * and has no MIME types of its own.
     */
    public static final String PATH_ZIPPRS = "zipprs";
    public static final String PATH_ZALLEZO_PICTURES = "zallezo_pictures";
    public static final String PATH_RECENTLY_SEARCHED_ZIPPRS = "recently_searched_zallezo_codes";
    public static final String PATH_PICTURE_UPLOAD = "picture_upload";
    public static final String PATH_ZIPPRS_WITH_PICTURE = "zipprs_with_picture";


    public ZPZipprsDataContract() {

    }


    public static Uri buildZipprsWithPictures() {
        return BASE_CONTENT_URI.buildUpon().appendPath(ZPZipprsDataContract.PATH_ZIPPRS_WITH_PICTURE).build();
    }

    public static Uri buildZallezoWithPicturesForZallezoCode(final String zallezoCode) {
        return buildZipprsWithPictures().buildUpon().appendPath(zallezoCode).build();
    }


    public static final class Zipprs implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ZIPPRS).build();
        /**
         * For example, vnd.android.cursor.dir/com.Zallezo/zipprs. The item type differs only in the
         * vnd.android.cursor.item prefix.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ZIPPRS;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ZIPPRS;
        public static final String TABLE_NAME = "zipprs";

        public static final String COLUMN_ZALLEZO = "zallezo";
        public static final String COLUMN_ASSUMED_TYPE = "assumed_type";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_ZP_TYPE = "zp_type";
        public static final String COLUMN_USER_OBJECT_ID = "user_objectid";
        /**
         * Stored as TEXT with the default 'false' in the helper's schema, so a new row holds the
         * text false rather than an integer.
         */
        public static final String COLUMN_IS_FAVORITE = "__isFavorite";
        public static final String COLUMN_ZP_URL = "zp_url";
        public static final String COLUMN_COUNTRY_CODE = "countrycode";
        public static final String COLUMN_OBJECT_ID = "objectId";
        /**
         * The column name comes from ZPConstants.ModelKeys.internalZallezoType, so changing that
         * key renames the column for new databases only; existing ones keep the old column,
         * because the helper's CREATE uses IF NOT EXISTS.
         */
        public static final String COLUMN_INTERNAL_TYPE = ZPConstants.ModelKeys.internalZallezoType;

        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_FORMATTED_ADDRESS = "formatted_address";
        public static final String COLUMN_CREATED_AT = "createdAt";
        public static final String COLUMN_UPDATED_AT = "updatedAt";
        public static final String COLUMN_MAP_INFO = "map_info";
        public static final String COLUMN_VERSION = "version";

        /**
         * Holds model.getData() serialized as one string, next to the separate columns taken from
         * the same model.
         */
        public static final String COLUMN_FULL_DATA = "zallezo_full_data";

        /**
         * Name of the fts4 table that ZPZipprsDataHelper creates and keeps filled from zipprs by
         * triggers; the helper reads this field when it builds its SQL strings.
         */
        public static String FTS_TABLE_NAME = "zallezo_fts";

        public static Uri buildUriWithZallezoCode(final String zallezoCode) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_ZIPPRS).appendPath(zallezoCode).build();
        }

        public static Uri buildZipprsUriWithId(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildToggleFavoriteUriWithZallezoCode(final String zallezoCode) {
            return Uri.withAppendedPath(BASE_CONTENT_URI.buildUpon().appendPath(PATH_ZIPPRS).appendPath("toggle_favorite").build(), String.valueOf(zallezoCode));
        }

        /**
         * @return Uri with the query formatted as a path.
         */
        public static Uri buildSearchUri(String query) {
            // A null query is treated as empty and comes out of the steps below as the single
            // token *.
            if (query == null) {
                query = "";
            }
            // Turn every word into a prefix match
            query = query.trim().replaceAll(" +", "* ");

            // Example: "main   st" becomes "main* st" in the previous step and "main* st*" here.
            query += "*";

            // Check for hyphens, single or double quotes
            Pattern p = Pattern.compile(".*[-'\"].*");
            // matches() needs the whole string to fit, hence the .* on both sides of the character
            // class. Example: o'neil rd has become o'neil* rd* and matches on its apostrophe.
            Matcher m = p.matcher(query);

            // if any exist, drop double quotes and do an
            // exact match of the entire query
            if (m.matches()) {

                // Example: say "hi" arrives as say* "hi"*, loses its double quotes to become say*
                // hi*, and is then wrapped as "say* hi*", so the prefix asterisks end up inside
                // the quoted phrase.
                if (query.contains("\""))
                    query = query.replaceAll("\"", "");

                query = "\"" + query + "\"";
            }

            // The query travels as a path segment: appendPath percent-encodes its spaces and
            // double quotes, and getPathSegments() on the resulting Uri returns it decoded.
            return CONTENT_URI.buildUpon()
                    .appendPath("search")
                    .appendPath(query)
                    .build();
        }

        /**
         * {@link com.Zallezo.Core.Datastore.ZPZipprsDataContract.Zipprs} columns that are selected by
         * {@link ZPZipprsDataContract.Zipprs#buildSearchUri(String)}
         */
        public interface SearchQuery {
            /**
             * _ID sits at index 0 and has no COL_ constant, which is why the indexes below start
             * at 1.
             */
            String[] PROJECTION = {
                    BaseColumns._ID,
                    COLUMN_TITLE,
                    COLUMN_ZALLEZO,
                    COLUMN_FORMATTED_ADDRESS,
            };

            int COL_TITLE = 1;
            int COL_ZALLEZO = 2;
            /**
             * Points at formatted_address, the plain-text form, not at the address column that
             * holds JSON.
             */
            int COL_ADDRESS = 3;
        }

    }

    public interface ZallezoStripQuery {
        /**
         * thumbnail_url comes from zallezo_pictures, so this projection is read over both tables.
         * _id and zallezo exist in both, which is why those two carry the table prefix.
         */
        String[] PROJECTION = {
                ZPZipprsDataContract.Zipprs.TABLE_NAME + "." + BaseColumns._ID,
                ZPZipprsDataContract.Zipprs.TABLE_NAME + "." + ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO,
                ZPZipprsDataContract.Zipprs.COLUMN_TITLE,
                ZPZipprsDataContract.Zipprs.COLUMN_IS_FAVORITE,
                ZPZipprsDataContract.Zipprs.COLUMN_ADDRESS,
                ZPZipprsDataContract.Zipprs.COLUMN_USER_OBJECT_ID,
                ZPZipprsDataContract.ZallezoPictures.COLUMN_THUMBNAIL_URL
        };


        /**
         * Indexes 0 to 6 follow PROJECTION in order; COL_THUMBNAIL_URL = 6 is the only value read
         * from zallezo_pictures.
         */
        int COL_ID = 0;
        int COL_ZALLEZO = 1;
        int COL_TITLE = 2;
        int COL_IS_FAVORITE = 3;
        int COL_ADDRESS = 4;
        int COL_USER_OBJECT_ID = 5;
        int COL_THUMBNAIL_URL = 6;

    }

    /**
     * Returns [zallezo values, picture values]. The second entry is null when the model has no
     * picture or its default URI is empty, so callers must check it before inserting.
     */
    public static ContentValues[] getContentValues(ZPZallezoModel model) {
        // Both rows come from the same model. getZipprsContentValues runs first and may write XX
        // into the model's country code before the picture row is read.
        ContentValues zallezoValues = getZipprsContentValues(model);
        ContentValues pictureValues = getZallezoPicturesContentValues(model);
        return new ContentValues[]{zallezoValues, pictureValues};
    }

    public static ContentValues getRecentlySearchedZallezoContentValues(ZPZallezoModel model, long createdAt) {
        ContentValues values = new ContentValues();
        values.put(RecentlySearchedZipprs.COLUMN_ZALLEZO, model.getZallezoCode());
        values.put(RecentlySearchedZipprs.COLUMN_TITLE, model.getTitle());
        // -1 means no time was given. The column is then left out, and because the schema gives
        // createdAt no default, the row stores NULL.
        if (createdAt != -1) {
            values.put(RecentlySearchedZipprs.COLUMN_CREATED_AT, createdAt);
        }

        return values;
    }


    private static ContentValues getZallezoPicturesContentValues(ZPZallezoModel model) {
        ContentValues values = new ContentValues();
        // Without a picture model or a default URI there is no picture row at all, even when a
        // thumbnail exists; this keeps the NOT NULL default_url column from receiving null.
        if (model.getPictureModel() == null) {
            return null;
        }
        if (TextUtils.isEmpty(model.getPictureModel().getDefaultUri())) {
            return null;
        }

        ZPPictureModel pictureModel = model.getPictureModel();

        // The picture row is keyed by zallezo code, the column that the zallezo_pictures foreign
        // key points at, not by the zipprs _id.
        values.put(Zipprs.COLUMN_ZALLEZO, model.getZallezoCode());
        values.put(ZallezoPictures.COLUMN_DEFAULT_URL, pictureModel.getDefaultUri());
        values.put(ZallezoPictures.COLUMN_THUMBNAIL_URL, pictureModel.getThumbnailUri());

        // media_id is optional and stays NULL when the picture model lacks it. A repeated non-null
        // media_id replaces the earlier picture row under the schema's UNIQUE ON CONFLICT REPLACE.
        if (pictureModel.has(ZallezoPictures.COLUMN_MEDIA_ID))
            values.put(ZallezoPictures.COLUMN_MEDIA_ID, pictureModel.getString(ZallezoPictures.COLUMN_MEDIA_ID));

        return values;
    }

    private static ContentValues getZipprsContentValues(ZPZallezoModel model) {
        // Logged first, so a crash report raised while building the values below shows which zallezo
        // was being stored.
        BugSenseHandler.leaveBreadcrumb("getZipprsContentValues: " + model.getZallezoCode());
        ContentValues values = new ContentValues();
        // An empty or null country code is replaced on the model itself, so the caller's model
        // changes too, and the NOT NULL countrycode column never gets null from here.
        if (TextUtils.isEmpty(model.getCountrycode())) {
            model.setCountrycode("XX");
        }
        values.put(Zipprs.COLUMN_ZALLEZO, model.getZallezoCode());
        values.put(Zipprs.COLUMN_ASSUMED_TYPE, model.getAssumedType());

        values.put(Zipprs.COLUMN_TITLE, model.getTitle());
        values.put(Zipprs.COLUMN_ZP_TYPE, model.getType());
        values.put(Zipprs.COLUMN_USER_OBJECT_ID, model.getUserObjectId());
        values.put(Zipprs.COLUMN_ZP_URL, model.getURLString());
        values.put(Zipprs.COLUMN_COUNTRY_CODE, model.getCountrycode());
        values.put(Zipprs.COLUMN_OBJECT_ID, model.getObjectId());

        // The enum ordinal is what gets stored, so reordering ZPConstants.Types would change what
        // existing rows mean.
        values.put(Zipprs.COLUMN_INTERNAL_TYPE, model.isOwnedbyLoggedInUser() ? ZPConstants.Types.MyZallezo.ordinal() : ZPConstants.Types.RecentZallezo.ordinal());

        values.put(Zipprs.COLUMN_CREATED_AT, model.getCreatedAtTime());
        values.put(Zipprs.COLUMN_UPDATED_AT, model.getUpdateAtTime());

        values.put(Zipprs.COLUMN_VERSION, model.getVersion());
        // map_info is left out when absent and stays NULL; it and assumed_type are the only
        // nullable columns this method fills.
        if (model.getMapInfo() != null) {
            values.put(Zipprs.COLUMN_MAP_INFO, model.getMapInfo().toString());
        }
        ZPAddress address = model.getAddress();


        // getAddress(), getLocation() and getData() are dereferenced without checks, so each must
        // be non-null or this method throws NullPointerException. The address is stored twice, as
        // JSON and as formatted text, and only the formatted text is copied into the FTS table.
        values.put(Zipprs.COLUMN_ADDRESS, model.getAddress().toJSONObject().toString());
        values.put(Zipprs.COLUMN_FORMATTED_ADDRESS, address.getFormattedAddress());

        values.put(Zipprs.COLUMN_LATITUDE, model.getLocation().latitude);
        values.put(Zipprs.COLUMN_LONGITUDE, model.getLocation().longitude);

        values.put(Zipprs.COLUMN_FULL_DATA, model.getData().toString());

        return values;
    }

    /*
        Zallezo and Pictures
     */

    public static final class ZallezoPictures implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ZALLEZO_PICTURES).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ZALLEZO_PICTURES;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ZALLEZO_PICTURES;

        public static final String TABLE_NAME = "zallezo_pictures";

        public static final String COLUMN_DEFAULT_URL = "default_url";
        public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_IMAGE_DESCRIPTION = "image_description";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_MEDIA_ID = "media_id";

        public static Uri buildUriWithZallezoCode(final String zallezoCode) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_ZALLEZO_PICTURES).appendPath(zallezoCode).build();
        }

        public static Uri buildZallezoPicturesUriWithId(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    /**
     * One row per zallezo code. Inserting a code already present replaces its row, and with
     * AUTOINCREMENT the replacement gets a new _id.
     */
    public static final class RecentlySearchedZipprs implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_RECENTLY_SEARCHED_ZIPPRS).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECENTLY_SEARCHED_ZIPPRS;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECENTLY_SEARCHED_ZIPPRS;

        public static final String TABLE_NAME = "recently_searched_zallezo_codes";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CREATED_AT = "createdAt";
        public static final String COLUMN_ZALLEZO = "zallezo";


        public static Uri buildUriWithZallezoCode(final String zallezoCode) {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_RECENTLY_SEARCHED_ZIPPRS).appendPath(zallezoCode).build();
        }

        public static Uri buildRecentSearchQueryWithId(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public interface RecentlySearchedZipprsQuery {
            String[] PROJECTION = {
                    _ID,
                    COLUMN_ZALLEZO,
                    COLUMN_TITLE,
            };


            /**
             * _ID at index 0 has no constant, so the indexes start at 1.
             */
            int COL_ZALLEZO = 1;
            int COL_TITLE = 2;

        }

    }

    /**
     * Tracks picture uploads, one row per upload_id, each with a zallezo code, a status text, a
     * file path and a creation time.
     */
    public static final class PicturesUpload implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PICTURE_UPLOAD).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PICTURE_UPLOAD;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PICTURE_UPLOAD;

        public static final String TABLE_NAME = "picture_upload";

        /**
         * The schema stores status as any non-null text and does not limit it to these three
         * strings.
         */
        public static final String STATUS_UPLOADING = "uploading";
        public static final String STATUS_COMPLETED = "completed";
        public static final String STATUS_PENDING = "pending";


        /**
         * upload_id is UNIQUE ON CONFLICT REPLACE in the schema, so inserting the same upload id
         * again overwrites its row, status included.
         */
        public static final String COLUMN_UPLOAD_ID = "upload_id";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_FILE_PATH = "abs_path";
        public static final String COLUMN_CREATED_AT = "createdAt";

        public static Uri buildUriWithZallezoCode(final String zallezoCode) {
            return CONTENT_URI.buildUpon().appendPath(zallezoCode).build();
        }

        public static Uri buildPictureUploadUriWithId(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }


        /**
         * Package-private, so only classes in com.Zallezo.Core.Datastore can use this projection.
         * The COL_ constants follow its order, 0 to 4.
         */
        interface PictureUploadQuery {
            String[] PROJECTION = {
                    ZPZipprsDataContract.Zipprs.COLUMN_ZALLEZO,
                    ZPZipprsDataContract.PicturesUpload.COLUMN_UPLOAD_ID,
                    ZPZipprsDataContract.PicturesUpload.COLUMN_STATUS,
                    ZPZipprsDataContract.PicturesUpload.COLUMN_FILE_PATH,
                    ZPZipprsDataContract.PicturesUpload.COLUMN_CREATED_AT

            };

            int COL_ZALLEZO = 0;
            int COL_UPLOAD_ID = 1;
            int COL_STATUS = 2;
            int COL_FILE_PATH = 3;
            int COL_CREATED_AT = 4;
        }

    }


}
