package com.Zallezo.Common;

import com.Zallezo.ZPTestServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Run settings for the app under Robolectric, in place of the encrypted endpoints asset that
 * ZPEndPoints reads with its native key (neither is part of this checkout). Registered for every
 * run in robolectric.properties. The server settings point at the replacement REST server that
 * {@link ZPTestServer} starts on 127.0.0.1.
 */
@Implements(ZPEndPoints.class)
public class ShadowZPEndPoints {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library and no encrypted asset here
    }

    @Implementation
    public static String get(String name) {
        String base = ZPTestServer.baseUrl();
        Map<String, String> settings = new HashMap<>();
        settings.put(ZPEndPoints.API_BASE_URL, base);
        settings.put(ZPEndPoints.PARSE_APPID, "zallezo-test-app");
        settings.put(ZPEndPoints.PARSE_CLIENTKEY, "zallezo-test-client");
        settings.put(ZPEndPoints.PARSE_RESTAPI_KEY, "zallezo-test-rest");
        settings.put(ZPEndPoints.ASK_LOCATION, base + "asklocation");
        settings.put(ZPEndPoints.REQ_PREMIUM_ZALLEZO, base + "reqpremium");
        String value = settings.get(name);
        if (value == null) {
            throw new RuntimeException("Endpoints unable to read or not found: " + name);
        }
        return value;
    }

    @Implementation
    public static String ZPApiKey() {
        return ZPTestServer.API_KEY;
    }

    @Implementation
    public static int getVersion() {
        return 1;
    }

    @Implementation
    public static String getMapboxAccessToken() {
        return "zallezo-test-mapbox-token";
    }

    @Implementation
    public static String getZallezoToken() {
        return null;
    }
}
