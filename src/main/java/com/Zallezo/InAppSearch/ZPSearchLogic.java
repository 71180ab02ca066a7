/*
 * Passes the fragment's requests to the default data store, fetched once at construction, and
 * hands the resulting cursor back to it. Each method calls its callback on the calling thread
 * before it returns, so the callback runs synchronously. Closing the cursor is left to the
 * receiver.
 */
package com.Zallezo.InAppSearch;

import android.content.Context;
import android.database.Cursor;

import com.Zallezo.Core.Datastore.ZPDataStoreInterface;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;

public class ZPSearchLogic {
	
	private ZPDataStoreInterface mDataStore = null;
	
	public ZPSearchLogic() {
		mDataStore = ZPDataStoreProvider.getDefaultDataStore();
	}
	
	public void getSearchQueryResults(Context context, String searchQuery, ZPSearchQueryCallback callback) {
		Cursor cursor = mDataStore.getSearchResults(context, searchQuery);
		callback.onSearchQueryResultsFetched(cursor);
	}
	
	public void getRecentSearchQueries(Context context, ZPRecentSearchQueriesCallback callback) {
		Cursor cursor = mDataStore.getRecentlySearchedZipprs(context);
		callback.onRecentSearchQueriesFetched(cursor);
	}
	
	public interface ZPSearchQueryCallback {
		void onSearchQueryResultsFetched(Cursor cursor);
	}
	
	public interface ZPRecentSearchQueriesCallback {
		void onRecentSearchQueriesFetched(Cursor cursor);
	}

}
