/*
 * Lazily creates and returns one shared OkHttp REST client for the "api_base_url" endpoint. The
 * method is synchronized, so concurrent first calls still get the same instance.
 */
package com.Zallezo.Core.Server.HttpClient;

import com.Zallezo.Common.ZPEndPoints;

public class ZPHttpClientProvider {

    private static ZPHttpApiClientInterface sServer;

    public synchronized static ZPHttpApiClientInterface getHttpClient() {
        if (sServer == null) {
            sServer = new ZPHttpApiClientOkHttp(ZPEndPoints.get("api_base_url"));
        }
        return sServer;
    }
}
