/*
 * Wraps one address held as a JSON object and reads each part through getters that return an empty
 * string for any missing or unreadable field. The two formatting methods gather the non-empty
 * parts in a fixed order, from house number outward, and join them with commas, so blank parts
 * leave no empty segments. Instances cross Android component boundaries as a Parcel holding the
 * JSON text, which CREATOR parses back into a new instance.
 */
package com.Zallezo.Address;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPAddress implements android.os.Parcelable
{
    private static final String TAG = "ZPAddress";
    private JSONObject mAddress = null;

    public static final int CURRENT_VERSION = 3;

    public ZPAddress(JSONObject address, String caller)
    {
        super();

        mAddress = address;

        Log.e(TAG, "ZPAddress: From: " + caller + " :" + mAddress);
    }

    /**
     * Null and empty strings are both skipped; the list passed in is changed in place and also
     * returned.
     */
    protected ArrayList<String> addIfNotEmpty(ArrayList<String> list, String val)
    {
        if(!TextUtils.isEmpty(val))
        {
            list.add(val);
        }

        return list;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mAddress.toString());
    }

    public static final Parcelable.Creator<ZPAddress> CREATOR = new Parcelable.Creator<ZPAddress>()
    {
        public ZPAddress createFromParcel(Parcel in)
        {
            try {
                // Malformed text throws JSONException, which is caught below, so the creator
                // returns null instead of an address.
                JSONObject json = new JSONObject(in.readString());

                return new ZPAddress(json, "ZPAddress Parcelable.Creator");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        public ZPAddress[] newArray(int size)
        {
            return null;
        }
    };

    /**
     * Any exception, such as a missing key or a null object, becomes an empty string, so getters
     * treat absent fields as blank. The value is encoded to UTF-8 bytes and decoded back before it
     * is returned.
     */
    public String getString(String key, JSONObject jsonObject)
    {
        try
        {
            String value = jsonObject.getString(key);
            return new String(value.getBytes("UTF-8"), "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Example: house "12", road "MG Road", city "Pune" and every other field empty give "12, MG
     * Road, Pune"; with no fields set the result is an empty string.
     */
    public String getFormattedAddress()
    {
        ArrayList<String> formatted = new ArrayList<>();

        addIfNotEmpty(formatted, getHouseNum());
        addIfNotEmpty(formatted, getUnitNum());
        addIfNotEmpty(formatted, getBuildingName());
        addIfNotEmpty(formatted, getRoadName());
        addIfNotEmpty(formatted, getLandmark());
        addIfNotEmpty(formatted, getSublocality());
        addIfNotEmpty(formatted, getLocality());
        addIfNotEmpty(formatted, getCity());
        addIfNotEmpty(formatted, getPostalCode());
        addIfNotEmpty(formatted, getState());
        addIfNotEmpty(formatted, getCountry());

        return TextUtils.join(", ", formatted);
    }

    /**
     * Same joining as getFormattedAddress, but road, landmark, postal code, state and country are
     * left out.
     */
    public String getCompactAddress()
    {
        ArrayList<String> formatted = new ArrayList<>();

        addIfNotEmpty(formatted, getHouseNum());
        addIfNotEmpty(formatted, getUnitNum());
        addIfNotEmpty(formatted, getBuildingName());
        addIfNotEmpty(formatted, getSublocality());
        addIfNotEmpty(formatted, getLocality());
        addIfNotEmpty(formatted, getCity());

        return TextUtils.join(", ", formatted);
    }

    /**
     * Returns the held object itself, so changes made to it alter every getter and any later
     * parcelling.
     */
    public final JSONObject toJSONObject()
    {
        return mAddress;
    }

    public String getHouseNum()
    {
        return getString("user_aptnum", mAddress);
    }

    public String getUnitNum()
    {
        return getString("unit_num", mAddress);
    }

    public String getBuildingName()
    {
        return getString("user_buildingname", mAddress);
    }

    public String getRoadName()
    {
        return getString("road_name", mAddress);
    }

    public String getLandmark()
    {
        return getString("landmark", mAddress);
    }

    public String getSublocality()
    {
        return getString("sublocality", mAddress);
    }

    public String getLocality()
    {
        return getString("locality", mAddress);
    }

    public String getCity()
    {
        return getString("city", mAddress);
    }

    public String getPostalCode()
    {
        return getString("postal_code", mAddress);
    }

    public String getState()
    {
        return getString("state", mAddress);
    }

    public String getCountry()
    {
        return getString("country", mAddress);
    }

    /**
     * "XX" replaces an empty or missing code, so this never returns an empty string.
     */
    public String getCountryCode()
    {
        String cc = getString("countrycode", mAddress);
        if(TextUtils.isEmpty(cc))
        {
            cc = "XX";
        }

        return cc;
    }

    /**
     * Throws NumberFormatException when "zp_v" is missing, since getString then gives an empty
     * string, or when it is not an integer.
     */
    public int getVersion()
    {
        return Integer.parseInt(getString("zp_v", mAddress));
    }
}
