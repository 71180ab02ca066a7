/*
 * Takes the first entry of the response's "addresses" array as the address; an empty array gives
 * null, and a missing array or a non-object first entry prints the JSONException and also gives
 * null.
 */
package com.Zallezo.Address.impl;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPAddressParserInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPZallezoAddressParser implements ZPAddressParserInterface
{
    public ZPAddress parse(JSONObject response)
    {
        JSONArray ary = null;

        try
        {
            ary = response.getJSONArray("addresses");
            if(ary != null && ary.length() > 0)
            {
                return new ZPAddress(ary.getJSONObject(0), "ZPZallezoAddressParser");
            }
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
