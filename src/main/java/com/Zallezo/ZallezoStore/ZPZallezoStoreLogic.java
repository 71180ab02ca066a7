/*
 * Asks the shared REST provider for the store item list and passes the result on to one registered
 * listener. A failed fetch reaches the listener as an empty list, never as an error.
 */
package com.Zallezo.ZallezoStore;

import android.content.Context;

import com.Zallezo.Managers.ZPZallezoRestAPIProvider;

import java.util.ArrayList;
import java.util.List;

public class ZPZallezoStoreLogic {

    public interface ZPFetchZallezoStoreItemsListener {
        public void onZallezoStoreItemsFetched(List<ZPZallezoStoreItem> listOfItems);
    }

    /**
     * Holds a single listener; each call to registerListener replaces the previous one.
     */
    private ZPFetchZallezoStoreItemsListener mListener;

    public void registerListener(ZPFetchZallezoStoreItemsListener listener) {
        this.mListener = listener;
    }

    public void fetchZallezoStoreItemsList(Context context, int pageNumber) {
        // The callback calls mListener without a null check, so registerListener must run before
        // the fetch completes.
        ZPZallezoRestAPIProvider.getSharedInstance().fetchZallezoStoreItemsList(context, new ZPFetchZallezoStoreListItems() {
            @Override
            public void onListFetched(List<ZPZallezoStoreItem> listOfItems, Exception e) {
                if (e == null) {
                    mListener.onZallezoStoreItemsFetched(listOfItems);
                } else {
                    mListener.onZallezoStoreItemsFetched(new ArrayList<ZPZallezoStoreItem>());
                }
            }
        });
    }

}
