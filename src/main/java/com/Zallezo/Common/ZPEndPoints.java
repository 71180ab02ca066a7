/*
 * Loads a JSON configuration once, when the class is first used, and serves string settings from
 * it. The static block reads the "endpoints" asset through ZPUtils, using the key returned by the
 * native getZallezoToken. It parses the result and keeps it in sData, along with the top-level API
 * key and version. get resolves names under the section chosen by the build mode, while the Mapbox
 * token comes from a fixed path outside those sections.
 */
package com.Zallezo.Common;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPEndPoints {
	
    static {
        // This must run before the static block below, which calls the native getZallezoToken to
        // read the asset.
        System.loadLibrary("zp_func");
    }
	
	public static final String PARSE_RESTAPI_KEY = "parse.restapi_key";
	public static final String PARSE_APPID = "parse.appid";
	public static final String PARSE_CLIENTKEY = "parse.client_key";
	public static final String API_BASE_URL = "api_base_url";
	private static final String ZP_API_KEY = "zp_api_key";
	public static final String ASK_LOCATION = "ask_location";
	public static final String REQ_PREMIUM_ZALLEZO = "req_premium";
	public static final String MAPBOX_ACCESS_TOKEN = "mapbox.token";
	private static final String VERSION = "v";
	
	private static final String MODE = ZPApplication.isTestMode() ? "test" 
									: (ZPApplication.isDebugMode() ? "development" : "production");
	private static ZPJSONHandler sData;
	private static final boolean DEBUG = ZPApplication.isDebugMode();
	private static String sZPApiKey;
	private static int sEndpointVersion;
	
	static {
		try {
            long start = System.currentTimeMillis();
			String contents = ZPUtils.readStringFromEncAsset("endpoints", getZallezoToken());
            if (DEBUG) {
                long diff = System.currentTimeMillis() - start;
                Log.d("ZPEndpoints", "time : " + String.valueOf(diff));
            }

			// An empty read is turned into a JSONException so it takes the same path as malformed
			// JSON.
			if (TextUtils.isEmpty(contents)) throw new JSONException("endpoints couldn't be read");
            JSONObject data = new JSONObject(contents);
			sData = new ZPJSONHandler(data);
			sZPApiKey = data.getString(ZP_API_KEY);
			sEndpointVersion = data.getInt(VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
			// Throwing from a static initializer makes the class fail to load with
			// ExceptionInInitializerError, so a missing zp_api_key or v entry also blocks every
			// later use of this class.
			throw new RuntimeException("Unable to initialize endpoints: " + e.getMessage());
		}
	}
	
	public static String get(String name) {
		// In production mode, API_BASE_URL becomes "production.api_base_url": the object under
		// "production", then its "api_base_url" entry. A non-string value fails the cast below
		// with ClassCastException.
		String keyPath = MODE + "." + name;
		Object result = sData.getObjectForKeyPath(keyPath);
		if (result == null) {
			throw new RuntimeException("Endpoints unable to read or not found: " + keyPath);
		}
		return (String)result;
	}

	public static String ZPApiKey() {
		return sZPApiKey;
	}
	
	public static int getVersion() {
		return sEndpointVersion;
	}
	
	public static String getMapboxAccessToken() {
		// Not prefixed with MODE, so every mode shares the "token" entry of the "mapbox" object.
		String token = (String)sData.getObjectForKeyPath(MAPBOX_ACCESS_TOKEN);
		if (TextUtils.isEmpty(token)) {
			throw new RuntimeException("Endpoint must have access token provided");
		}
		
		return token;
	}
	
	public static native String getZallezoToken();

}
