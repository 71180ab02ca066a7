/*
 * Holds one forward geocoding suggestion in a map keyed by field name, filled from a JSON
 * recommendation and read back through getters that cast the stored values. newInstance is the
 * only way to build one: it needs all six fields, and if any is missing or cannot be converted it
 * prints the error and returns null instead. The search token is not read from the JSON and is
 * added afterwards with setSearchToken.
 */
package com.Zallezo.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPGeocoderResult
{
    private HashMap<String, Object> mGeocoderMap = new HashMap<>();

    /**
     * location must be an object with numeric latitude and longitude; zoom_level is boxed to a
     * Double, matching the cast in getZoomLevel.
     */
    private ZPGeocoderResult(JSONObject result) throws JSONException
    {
        try
        {
            mGeocoderMap.put("display_string", result.getString("display_string"));
            mGeocoderMap.put("formatted_primary_string", result.getString("formatted_primary_string"));
            mGeocoderMap.put("formatted_secondary_string", result.getString("formatted_secondary_string"));
            mGeocoderMap.put("location", new LatLng(result.getJSONObject("location").getDouble("latitude"), result.getJSONObject("location").getDouble("longitude")));
            mGeocoderMap.put("zoom_level", result.getDouble("zoom_level"));
            mGeocoderMap.put("matched_address_field", result.getString("matched_address_field"));
        }
        catch(JSONException e)
        {
            throw e;
        }
    }

    public static ZPGeocoderResult newInstance(JSONObject result)
    {
        try
        {
            return new ZPGeocoderResult(result);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public void setSearchToken(String searchToken)
    {
        mGeocoderMap.put("search_token", searchToken);
    }

    public String getDisplayString()
    {
        return (String) mGeocoderMap.get("display_string");
    }

    public String getFormattedPrimaryString()
    {
        return (String) mGeocoderMap.get("formatted_primary_string");
    }

    public String getFormattedSecondaryString()
    {
        return (String) mGeocoderMap.get("formatted_secondary_string");
    }

    public LatLng getLocation()
    {
        return (LatLng) mGeocoderMap.get("location");
    }

    public Double getZoomLevel()
    {
        return (Double) mGeocoderMap.get("zoom_level");
    }

    public String getMatchedAddressField()
    {
        return (String) mGeocoderMap.get("matched_address_field");
    }

    /**
     * Returns null until setSearchToken has been called.
     */
    public String getSearchToken()
    {
        return (String) mGeocoderMap.get("search_token");
    }
}
