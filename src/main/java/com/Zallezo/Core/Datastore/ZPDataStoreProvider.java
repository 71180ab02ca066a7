package com.Zallezo.Core.Datastore;

/**
 * Kept in its own class so that the provider class is only loaded and referred to when getDefaultDataStore is actually called.
 */
public class ZPDataStoreProvider {
    /**
     * Always returns the shared instance from ZPSQLiteDataStore.getInstance.
     */
    public static ZPDataStoreInterface getDefaultDataStore() {
        return ZPSQLiteDataStore.getInstance();
    }
}
