package com.Zallezo.ZallezoStore;

import java.util.List;

public interface ZPFetchZallezoStoreListItems {
    /**
     * A non-null e marks a failed fetch, and ZPZallezoStoreLogic then ignores the list.
     */
    void onListFetched(List<ZPZallezoStoreItem> listOfItems, Exception e);
}
