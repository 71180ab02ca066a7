/*
 * Wraps a JSONObject through ZPJSONHandler and exposes getters and setters for contact fields
 * stored under fixed JSON keys. Models built by ZPContactManager carry "name", "phone_numbers" and
 * "emails".
 */
package com.Zallezo.Contacts;

import com.Zallezo.Common.ZPJSONHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZPContactModel extends ZPJSONHandler {

    public ZPContactModel(JSONObject data) {
        super(data);
    }

    /**
     * Builds on the data object the other model returns from getData.
     */
    public ZPContactModel(ZPContactModel contactModel) {
        super(contactModel.getData());
    }

    public ZPContactModel() {
        super(new JSONObject());
    }

    public String getLookupKey() {
        return getString("lookup_key");
    }

    public void setLookupKey(String lookupKey) {
        put("lookup_key", lookupKey);
    }

    public String getDisplayName() {
        return getString("displayName");
    }

    public void setDisplayName(String displayName) {
        put("displayName", displayName);
    }

    public String getPhotoThumbnailUri() {
        return getString("photoThumbnailUri");
    }

    public JSONArray getPhoneNumbers() {
        return getJSONArray("phone_numbers");
    }

    public JSONArray getEmails() {
        return getJSONArray("emails");
    }

    /**
     * Returns the wrapped JSON text, which the manager logs for its model list.
     */
    @Override
    public String toString() {
        return getData().toString();
    }
}
