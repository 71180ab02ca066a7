/*
 * Holds the app's configuration as JSON in the ZPJSONHandler base and exposes it through typed
 * getters. On first use, the constructor loads the config last stored in preferences, or the
 * bundled config.json asset if none is stored. sync fetches a new config through the REST
 * provider, and setConfig then replaces the data, clears derived values, saves the JSON and
 * broadcasts. The getters read dotted key paths and return fixed defaults when a key is missing.
 * The two top-city getters memoize converted values in mCachedObjs, which setConfig empties so
 * those values never outlive the config they came from.
 */
package com.Zallezo.Config;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPJSONHandler;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPConfig extends ZPJSONHandler {

    private static final class Config {
    }

    /**
     * These are the fallbacks the picture getters return when their key path is absent.
     */
    private static final int PREF_WIDTH = 480;
    private static final int PREF_HEIGHT = 272;
    private static final int UPLOAD_TIMEOUT = 60;
    private static final int DOWNLOAD_TIMEOUT = 60;
    private static final String PREF_KEY_SAVED_CONFIG = "com.zallezo.prefkey.savedconfig";
    /**
     * Read once when the class initializes, so a later change to debug mode is not seen here.
     */
    private static final boolean DEBUG = ZPApplication.isDebugMode();
    private static final String TAG = ZPConfig.class.getSimpleName();

    private static final String CONFIG_FILE_NAME = "config.json";
    private static ZPConfig sInstance = null;

    private HashMap<String, Object> mCachedObjs = new HashMap<>();

    /**
     * setConfig saves whatever JSON is loaded, the asset included. After the first construction
     * the preference key therefore exists, and the asset is not read again. A JSONException is
     * rethrown unchecked, so malformed config aborts construction.
     */
    protected ZPConfig() {
        String configJson = null;
        if (isFetchedConfigAvailable()) {
            configJson = getSavedConfig();
        } else {
            configJson = ZPUtils.readStringFromAsset(CONFIG_FILE_NAME);
        }
        try {
            setConfig(new JSONObject(configJson));
        } catch (JSONException je) {
            throw new RuntimeException(je.getLocalizedMessage());
        }
    }

    /**
     * The first call builds the instance, which reads preferences or the asset.
     */
    public static ZPConfig getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPConfig();
        }
        return sInstance;
    }

    public boolean isFetchedConfigAvailable() {
        return ZPPreferences.contains(PREF_KEY_SAVED_CONFIG);
    }

    public String getSavedConfig() {
        return ZPPreferences.getString(PREF_KEY_SAVED_CONFIG);
    }

    public void sync(final Context ctxt, final OnConfigSyncCompletionListener completionListener) {
        ZPZallezoRestAPIProvider.getSharedInstance().syncConfig(ctxt, new ZPZallezoRestAPIInterface.ConfigSyncCompletionListener() {
            @Override
            public void onConfigSynced(Object r, boolean status) {
                // On success r is cast to JSONObject. In both branches the optional listener is
                // told first and the local broadcast is sent after it.
                if (status) {
                    JSONObject configJson = (JSONObject) r;
                    ZPConfig.this.setConfig(configJson);
                    if (completionListener != null) {
                        completionListener.onConfigSynced(true);
                    }
                    LocalBroadcastManager.getInstance(ctxt).sendBroadcast(new Intent("com.zallezo.configfetched"));
                } else {
                    Log.d("config", "Failed to sync config");
                    if (completionListener != null) {
                        completionListener.onConfigSynced(false);
                    }
                    LocalBroadcastManager.getInstance(ctxt).sendBroadcast(new Intent(
                            "com.zallezo.configfetchedfailed"));
                }
            }
        });
    }

    public void setConfig(JSONObject config) {
        Log.d(TAG, "config: " + config.toString());
        // The cache is cleared before the data is replaced, so a later getter call converts from
        // the new config. The JSON is also saved so the next launch can start from it.
        mCachedObjs.clear();
        ZPPreferences.putString(PREF_KEY_SAVED_CONFIG, config.toString());
        super.setData(config);
        // Receivers of this broadcast can call isAppUpdateRequired against the config just set.
        Intent intent = new Intent("com.zallezo.checkforforceupdate");
        LocalBroadcastManager.getInstance(ZPApplication.getContext()).sendBroadcast(intent);
    }

    public boolean isAppUpdateRequired() {
        // For example, with force_app_update true, req_app_ver 42 and version code 40, the result
        // is true, and at version 42 it is false. When the flag is false, req_app_ver is never
        // read.
        boolean forceUpdate = super.getBoolean("force_app_update");
        if (forceUpdate) {
            int forceUpdateReqVer = super.getInt("req_app_ver");
            int currentVersion = ZPApplication.getVersionCode();
            return currentVersion < forceUpdateReqVer;
        }
        return false;
    }

    public String getUpdateMessage() {
        return super.getString("update_msg");
    }

    public int getGenerousZallezoCount() {
        return super.getInt("generous_zallezo_count");
    }

    /**
     * @return desired accuracy of location
     */
    public int getDesiredAccuracy() {
        return getInt("desired_accuracy");
    }

    public int getMinimumRevGeocodingDistance() {
        return getInt("min_revgeo_distance");
    }

    public String getPrivacyWarning() {
        return getString("privacy_warning");
    }

    public int getPictureDownloadTimeout() {
        // The dotted path reads download_timeout from the nested "pictures" object. A missing
        // value yields 60, and a present value is cast to int.
        Object timeout = super.getObjectForKeyPath("pictures.download_timeout");
        if (timeout == null) {
            if (DEBUG) {
                Log.d(TAG, "pic download timeout cannot be null");
            }
            return DOWNLOAD_TIMEOUT;
        }
        return (int) timeout;
    }

    public int getPictureUploadTimeout() {
        Object timeout = super.getObjectForKeyPath("pictures.upload_timeout");
        if (timeout == null) {
            if (DEBUG) {
                Log.d(TAG, "pic upload timeout cannot be null.");
            }
            return UPLOAD_TIMEOUT;
        }
        return (int) timeout;
    }

    public int getPreferredPictureWidth() {
        Object prefWidth = super.getObjectForKeyPath("pictures.pref_width");
        if (prefWidth == null) {
            if (DEBUG) {
                Log.d(TAG, "preferred pic width cannot be null.");
            }
            return PREF_WIDTH;
        }
        return (int) prefWidth;
    }

    public int getPreferredPictureHeight() {
        Object prefHeight = super.getObjectForKeyPath("pictures.pref_height");
        if (prefHeight == null) {
            if (DEBUG) {
                Log.d(TAG, "preferred pic height cannot be null.");
            }
            return PREF_HEIGHT;
        }
        return (int) prefHeight;
    }

    public boolean isInappSharingEnabled() {
        // A missing key means disabled, and a present value is cast to boolean.
        Object inapp = super.getObjectForKeyPath("inapp_sharing.enabled");
        if (inapp != null) {
            return (boolean) inapp;
        }
        return false;
    }

    public boolean isAddBuildingEnabled() {
        Object addBuildingEnabled = super.getObjectForKeyPath("add_building.enabled");
        if (addBuildingEnabled != null) {
            return (boolean) addBuildingEnabled;
        }
        return false;
    }

    public List<String> getCityNamesEnabledForAddBuilding() {
        Object addBuilding = super.getObjectForKeyPath("add_building.cities");
        if (addBuilding != null) {
            JSONArray data = (JSONArray) super.getObjectForKeyPath("add_building.cities");
            if (data != null) {
                try {
                    int count = data.length();
                    List<String> cities = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // If any element fails getString, the partial list is dropped and an empty
                        // list is returned.
                        String s = data.getString(i);
                        cities.add(s);
                    }
                    return cities;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return new ArrayList<>();
    }

    public double getSearchRadiusForAddBuilding() {
        Object addBuildingSearchRadius = getObjectForKeyPath("add_building.search_radius");
        if (addBuildingSearchRadius == null) {
            return 0.5;
        }
        // Converting through a string accepts both integer and decimal JSON numbers, so 1 becomes
        // 1.0 and 0.75 stays 0.75. A missing key gives 0.5.
        return Double.valueOf(String.valueOf(addBuildingSearchRadius));
    }

    public int getBuldingSearchResultsLimit() {
        Object addBuildingResults = getObjectForKeyPath("add_building.results");
        if (addBuildingResults == null) {
            // Defaults to 20 results when the key is absent.
            return 20;
        }
        return (int) addBuildingResults;
    }

    public List<String> getTopCityNames() {
        final String key = "top_cities.names";
        // Each call returns a copy of the cached list, so callers may change what they get without
        // touching the cache.
        if (mCachedObjs.containsKey(key)) {
            List<String> topCityNames = (List<String>) mCachedObjs.get(key);
            return new ArrayList<>(topCityNames);
        } else {
            JSONArray topCityNames = (JSONArray) getObjectForKeyPath(key);
            if (topCityNames != null) {
                mCachedObjs.put(key, super.covertToList(topCityNames));
                // The recursive call lands in the cached branch and returns a copy. When the key
                // is missing nothing is cached, and every call reads the config again.
                return getTopCityNames();
            }
        }
        return new ArrayList<>();
    }

    public Map<String, List<String>> getTopCityAliasNames() {
        final String key = "top_cities.alias";
        if (mCachedObjs.containsKey(key)) {
            HashMap<String, List<String>> data = (HashMap<String, List<String>>) mCachedObjs.get(key);
            // new HashMap copies only the outer map, so the alias lists inside are the cached
            // instances.
            return new HashMap<>(data);
        } else {
            Object data = getObjectForKeyPath(key);
            if (data != null) {
                JSONObject aliases = (JSONObject) data;
                try {
                    Map<String, List<String>> cityAliases = new HashMap<>();
                    final Iterator<String> keys = aliases.keys();
                    while (keys.hasNext()) {
                        final String cityName = keys.next();
                        // Each key maps a city name to an array of aliases, so {"X":["a","b"]}
                        // gives X -> [a, b]. If a value is not an array, the JSONException leaves
                        // the cache unset and an empty map is returned.
                        final JSONArray values = aliases.getJSONArray(cityName);
                        List<String> aliasNames = super.covertToList(values);
                        cityAliases.put(cityName, aliasNames);
                    }
                    mCachedObjs.put(key, cityAliases);
                    return getTopCityAliasNames();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return new HashMap<>();
    }

    /**
     * The listener is told only whether the sync succeeded. The new values are read through the
     * getters afterwards.
     */
    public interface OnConfigSyncCompletionListener {
        void onConfigSynced(boolean status);
    }
}
