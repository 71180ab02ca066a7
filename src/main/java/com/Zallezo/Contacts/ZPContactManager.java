/*
 * Loads device contacts for a picker through the host activity's LoaderManager and turns chosen
 * contacts into JSON-backed ZPContactModel objects. filterContacts and the public
 * getContactModelsFromLookupKeys store the host activity, callback and query input in fields, then
 * restart a loader whose callbacks read those fields, so each entry method must set them before
 * the restart and a later call replaces them for the shared instance. The filter loader hands a
 * Contacts cursor to ZPContactsFilterListener, while the model loader runs a Data-table query on a
 * background thread and reports a list to ZPContactModelsListener. getCursorForLookupKeys queries
 * synchronously and shareZallezo forwards to the REST provider.
 */
package com.Zallezo.Contacts;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPContactManager {

    /**
     * One manager, lazily created by getSharedInstance and shared by every caller, so its fields
     * hold the most recent call's state.
     */
    private static ZPContactManager      sInstance;
    private        String                mFilterString;
    /**
     * Held weakly so the manager doesn't keep a finished activity alive; each entry method returns
     * early if it has already been collected.
     */
    private        WeakReference<Activity> mHostActivity;
    private ZPContactsFilterListener          mContactsFilterCallback;
    private ZPContactModelsListener           mContactModelsCallback;
    /**
     * Keys read by the model loader at load time, set just before its restart.
     */
    private Set<String>                       mLookupKeys;

    /**
     * Loader IDs; restartLoader with the same ID replaces the earlier load, so a new filter
     * discards the previous query.
     */
    private static final int CONTACTS_FILTER_TAG = 1;
    private static final int CONTACT_MODELS_TAG = 2;

    private ZPContactManager() {
        mFilterString = "";
        mHostActivity = null;
    }

    public static ZPContactManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPContactManager();
        }
        return sInstance;
    }

    /**
     * Query constants shared by both list queries and by ZPContactAdapter, which reads cursor
     * columns by these names.
     */
    interface ZPContactsQuery {

        // A content URI for the Contacts table
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

        // A content uri for the filter
        Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

        // Only contacts with a non-empty display name that are in a visible group.
        public static final String SELECTION = "display_name<>'' AND in_visible_group=1";

        // The sort order for the returned Cursor.
        String SORT_ORDER = ContactsContract.Contacts.SORT_KEY_PRIMARY;

        // Columns returned for each contact: ID, lookup key and display name.
        String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        };

        String COLUMN_LOOKUP_KEY = ContactsContract.Contacts.LOOKUP_KEY;
        String COLUMN_DISPLAY_NAME_PRIMARY = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
    }

    private LoaderManager.LoaderCallbacks<Cursor> mContactLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri;
            // A null filter loads every contact; otherwise the filter is URI-encoded and appended
            // to the filter URI, e.g. "ann lee" becomes the path segment "ann%20lee".
            if (mFilterString == null) {
                uri = ZPContactsQuery.CONTENT_URI;
            } else {
                uri = Uri.withAppendedPath(ZPContactsQuery.FILTER_URI, Uri.encode(mFilterString));
            }
            Loader<Cursor> loader = new CursorLoader(mHostActivity.get(),
                    uri,
                    ZPContactsQuery.PROJECTION,
                    ZPContactsQuery.SELECTION,
                    null,
                    ZPContactsQuery.SORT_ORDER);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mContactsFilterCallback.onContactsFiltered(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Tells the listener the previous cursor is about to become unavailable, so it should
            // drop its reference.
            mContactsFilterCallback.onContactsReset();
        }
    };

    // Quotes each lookup key as an SQL string literal and joins them with commas.
    private static String quoteLookupKeys(Set<String> lookupKeys) {
        // Example: keys a and b'c give 'a','b''c', since sqlEscapeString doubles embedded quotes;
        // a null key passes through String.valueOf and becomes 'null'. The set's iteration order
        // decides the list order.
        List<String> quotedKeys = new ArrayList<>();
        for (String lookupKey : lookupKeys) {
            quotedKeys.add(DatabaseUtils.sqlEscapeString(String.valueOf(lookupKey)));
        }
        return TextUtils.join(",", quotedKeys);
    }

    /**
     * Reads every Data row (name, phone, email) of the given contacts on the calling thread and
     * groups them into one ZPContactModel per contact; it is called only from the model loader's
     * background thread.
     */
    private List<ZPContactModel> getContactModelsFromLookupKeys(Set<String> lookupKeys) {
        String selection = String.format("%s IN (%s)",
                ContactsContract.Data.LOOKUP_KEY, quoteLookupKeys(lookupKeys));

        ContentResolver contentResolver = mHostActivity.get().getContentResolver();
        // Sorting by sort key then lookup key keeps each contact's rows next to each other, which
        // the grouping loop below relies on.
        Cursor c = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Email.DATA1},
                selection,
                null, // Selection args (none).
                ZPContactsQuery.SORT_ORDER + ", " + ContactsContract.Data.LOOKUP_KEY);

        List<ZPContactModel> contactModelList = new ArrayList<>();
        // Rows are grouped by lookup key; each group becomes one contact model.
        try {
        // Trace with rows k1, k1, k2: the outer loop starts at row 0; the inner loop takes rows 0
        // and 1, meets k2 at row 2, emits the k1 model and steps back to row 1, so the outer
        // moveToNext lands on row 2. k2 then runs to the end, is emitted after the inner loop, and
        // the outer moveToNext returns false, giving two models.
        contacts:
        while (c.moveToNext()) {
            String itemLookupKey = c.getString(c.getColumnIndex(ZPContactsQuery.COLUMN_LOOKUP_KEY));
            JSONObject data = new JSONObject();
            JSONArray jsonPhoneNumbers = new JSONArray();
            JSONArray jsonEmails = new JSONArray();
            do {
                // A changed key closes the current contact; moveToPrevious undoes the read-ahead
                // so the next contact's first row isn't skipped.
                if (!c.getString(c.getColumnIndex(ZPContactsQuery.COLUMN_LOOKUP_KEY)).equals(itemLookupKey)) {
                    ZPContactModel zpContactModel = new ZPContactModel(data);
                    contactModelList.add(zpContactModel);
                    c.moveToPrevious();
                    continue contacts;
                }
                String mimeType = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
                try {
                    if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        String firstName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        String lastName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        // Given and family names join with one space, so "Ann" and "Lee" give "Ann
                        // Lee"; a missing part leaves just the other, both missing give "", and a
                        // later name row for the same contact overwrites "name".
                        String name = "";
                        if (!TextUtils.isEmpty(firstName)) {
                            name += firstName;
                        }
                        if (TextUtils.isEmpty(name)) {
                            if (!TextUtils.isEmpty(lastName)) {
                                name += lastName;
                            }
                        } else {
                            if (!TextUtils.isEmpty(lastName)) {
                                name += " " + lastName;
                            }
                        }
                        data.put("name", name);
                    } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // All whitespace is removed, e.g. "+1 555 0100" becomes "+15550100".
                        phoneNumber = phoneNumber.replaceAll("\\s+", "");
                        jsonPhoneNumbers.put(phoneNumber);
                        // The same array is put again on each phone row, so the key ends up
                        // holding every number of the contact.
                        data.put("phone_numbers", jsonPhoneNumbers);
                    } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        jsonEmails.put(email);
                        data.put("emails", jsonEmails);
                    }
                } catch (JSONException e) {
                    // A JSON failure reports a null list with the exception to the listener, then
                    // the loop goes on with the next row.
                    mContactModelsCallback.onContactModelsCreated(null, e);
                    e.printStackTrace();
                }
            } while (c.moveToNext());
            // After the last row the cursor is past the end; this steps back, the final contact is
            // emitted, and the outer moveToNext then returns false.
            c.moveToPrevious();
            ZPContactModel zpContactModel = new ZPContactModel(data);
            contactModelList.add(zpContactModel);
        }
        } finally {
            // The cursor is closed even if reading throws.
            c.close();
        }
        Log.d("Test", contactModelList.toString());
        return contactModelList;
    }

    private LoaderManager.LoaderCallbacks<List<ZPContactModel>> mContactModelsLoader = new LoaderManager.LoaderCallbacks<List<ZPContactModel>>() {
        @Override
        public Loader<List<ZPContactModel>> onCreateLoader(int id, Bundle args) {
            // The loader reads mLookupKeys when it runs, not when it is created.
            AsyncTaskLoader<List<ZPContactModel>> asyncTaskLoader = new AsyncTaskLoader<List<ZPContactModel>>(mHostActivity.get()) {

                @Override
                public List<ZPContactModel> loadInBackground() {
                    return getContactModelsFromLookupKeys(mLookupKeys);
                }
            };
            // forceLoad starts loading at once; this anonymous loader doesn't override
            // onStartLoading, so nothing else would start it.
            asyncTaskLoader.forceLoad();
            return asyncTaskLoader;
        }

        @Override
        public void onLoadFinished(Loader<List<ZPContactModel>> loader, List<ZPContactModel> data) {
            // On success the exception argument is null.
            mContactModelsCallback.onContactModelsCreated(data, null);
        }

        // Nothing from the result is held here, so there is nothing to release.
        @Override
        public void onLoaderReset(Loader<List<ZPContactModel>> loader) {

        }
    };

    public void filterContacts(Activity hostActivity, String filterString, ZPContactsFilterListener contactsFilterCallback) {
        mContactsFilterCallback = contactsFilterCallback;
        mHostActivity = new WeakReference<>(hostActivity);

        if (mHostActivity.get() == null) {
            return;
        }

        // Both an empty string and null end up as null, which loads the unfiltered list.
        if (filterString != null && TextUtils.isEmpty(filterString)) {
            mFilterString = null;
        } else {
            mFilterString = filterString;
        }
        // Restarting rather than initLoader rebuilds the query with the new mFilterString even
        // when a loader with this ID already exists.
        mHostActivity.get().getLoaderManager().restartLoader(CONTACTS_FILTER_TAG, null, mContactLoader);
    }

    /**
     * Runs on the caller's thread and returns Contacts rows with the list projection in picker
     * order; the caller owns the cursor and must close it, and ContentResolver.query may return
     * null.
     */
    public Cursor getCursorForLookupKeys(Context context, Set<String> lookupKeys) {
        String selection = String.format("%s in (%s)",
                ZPContactsQuery.COLUMN_LOOKUP_KEY, quoteLookupKeys(lookupKeys));
        return context.getContentResolver()
                .query(ZPContactsQuery.CONTENT_URI,
                        ZPContactsQuery.PROJECTION,
                        selection,
                        null,
                        ZPContactsQuery.SORT_ORDER);
    }

    /**
     * Starts the background model load; if the activity is already gone it returns without calling
     * the listener.
     */
    public void getContactModelsFromLookupKeys(final Activity hostActivity, final Set<String> lookupKeys, ZPContactModelsListener contactModelsCallback) {
        mContactModelsCallback = contactModelsCallback;
        mLookupKeys = lookupKeys;
        mHostActivity = new WeakReference<>(hostActivity);

        if (mHostActivity.get() == null) {
            return;
        }

        mHostActivity.get().getLoaderManager().restartLoader(CONTACT_MODELS_TAG, null, mContactModelsLoader);
    }

    /**
     * Forwards to the shared REST provider, which reports through the given listener.
     */
    public void shareZallezo(Context context, String zallezoName, String zallezoDescription, List<ZPContactModel> contacts, ZPZallezoRestAPIInterface.ContactsServerUpdateListener listener) {
        ZPZallezoRestAPIProvider.getSharedInstance().shareZallezo(context, zallezoName, zallezoDescription, contacts, listener);
    }

    public interface ZPContactsFilterListener {
        void onContactsFiltered(Cursor data);
        void onContactsReset();
    }

    public interface ZPContactsFetchListener {
        void onContactsFetched(List<ZPContactModel> contacts, Exception e);
    }

    /**
     * Receives the built models, or null with the exception on a JSON failure.
     */
    public interface ZPContactModelsListener {
        void onContactModelsCreated(List<ZPContactModel> contacts, Exception e);
    }
}
