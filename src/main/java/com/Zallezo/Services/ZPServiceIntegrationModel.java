/*
 * Wraps one service integration's JSON object and reads its fields by key. Each string getter uses
 * getString, which gives an empty string for a missing key, and isServiceAvilable gives false when
 * its key is missing. Parcelling writes the whole object as a JSON string, and CREATOR parses that
 * string back.
 */
package com.Zallezo.Services;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPServiceIntegrationModel implements Parcelable
{
    /**
     * Public and shared by reference: the JSON constructor keeps the object it is given, and every
     * getter reads from it.
     */
    public JSONObject mServiceIntegrationJSONObject;

    // default Constructor
    public ZPServiceIntegrationModel()
    {
        mServiceIntegrationJSONObject = new JSONObject();
    }

    // Contruct from JSON object
    public ZPServiceIntegrationModel(JSONObject serviceIntegrationJSON)
    {
        mServiceIntegrationJSONObject= serviceIntegrationJSON;
    }

    public static final Creator<ZPServiceIntegrationModel> CREATOR = new Creator<ZPServiceIntegrationModel>()
    {
        @Override
        public ZPServiceIntegrationModel createFromParcel(Parcel in)
        {
            JSONObject j = null;
            try
            {
                // Reads the single string that writeToParcel wrote, so the two must stay in step.
                j = new JSONObject(in.readString());
            }
            catch (JSONException e)
            {
                // A string that cannot be parsed yields null instead of a model.
                return null;
            }
            return new ZPServiceIntegrationModel(j);
        }

        @Override
        public ZPServiceIntegrationModel[] newArray(int size)
        {
            return null;
        }
    };

    public String getId()
    {
        return getString("client_id");
    }

    public String getDisplayName()
    {
        return getString("display_name");
    }

    public String getTitle()
    {
        return getString("title");
    }

    public String getDescription()
    {
        return getString("description");
    }

    public String getCallToAction()
    {
        return getString("call_to_action");
    }

    public String getThumbImg()
    {
        return getString("thumbnail_image_url");
    }

    public String getRegularImg()
    {
        return getString("regular_image_url");
    }

    public String getOfferImg()
    {
        return getString("offer_img");
    }

    public String getOrderUrl()
    {
        return getString("order_url");
    }

    public boolean isServiceAvilable()
    {
        boolean serviceAvailable;
        try
        {
            // A missing or non-boolean "service_available" value is treated as not available,
            // which greys out the button and blocks the call to action.
            serviceAvailable = mServiceIntegrationJSONObject.getBoolean("service_available");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return serviceAvailable;
    }

    private String getString(String key)
    {
        try
        {
            return mServiceIntegrationJSONObject.getString(key);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Missing keys come back as an empty string, e.g. an empty image URL makes the image
            // loader show its empty-URI placeholder.
            return "";
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The whole JSON object is written as one string, so every field travels, including any
        // not read by the getters.
        dest.writeString(mServiceIntegrationJSONObject.toString());
    }

    @Override
    public String toString()
    {
        return  mServiceIntegrationJSONObject.toString();
    }
}
