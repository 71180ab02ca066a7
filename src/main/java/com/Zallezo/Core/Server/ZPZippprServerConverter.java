/*
 * Turns server JSON into app models. toZallezoModel edits the given JSONObject in place: it fills
 * placeholder fields, sets "_id" from "objectId" and rewrites "version" as a double, then wraps
 * the object in a model. toZallezoModels applies this to each array element and fails as a whole
 * on any bad element. createNotificationModel copies push fields into a notification model and
 * returns null when a required field is missing.
 */
package com.Zallezo.Core.Server;

import android.text.TextUtils;

import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPNotificationModel;
import com.Zallezo.Notifications.ZPNotificationPayload;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPZippprServerConverter {

    /**
     * Converts the data returned from server to Java Models.
     */
    public static ZPZallezoModel toZallezoModel(JSONObject jsonObject) {
        try {
            // These writes change the caller's object. Missing fields get "XX" for countrycode and
            // 2 for zp_type. A user_objectid that is missing or empty becomes "dummy".
            if (!jsonObject.has("countrycode")) {
                jsonObject.put("countrycode", "XX");
            }
            if (!jsonObject.has("user_objectid")) {
                jsonObject.put("user_objectid", "dummy");
            } else if (TextUtils.isEmpty(jsonObject.getString("user_objectid"))) {
                jsonObject.put("user_objectid", "dummy");
            }
            if (!jsonObject.has("zp_type")) {
                jsonObject.put("zp_type", 2);
            }
            // A missing or non-numeric version throws, which is rethrown as a RuntimeException.
            // getInt truncates, so 3.7 becomes 3 and is stored back as 3.0.
            double version = jsonObject.getInt("version");
            // An existing "_id" is always overwritten: by objectId when present, otherwise by
            // "dummy".
            if (jsonObject.has("objectId")) {
                jsonObject.put("_id", jsonObject.getString("objectId"));
            } else {
                jsonObject.put("_id", "dummy");
            }
            jsonObject.put("version", version);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new ZPZallezoModel(jsonObject);
    }

    /**
     * Converts the data returned from server to Java Models.
     */
    public static List<ZPZallezoModel> toZallezoModels(JSONArray jsonArray) {
        List<ZPZallezoModel> zallezoModels = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                zallezoModels.add(toZallezoModel(jsonObject));
            } catch (JSONException e) {
                // One element that is not an object aborts the whole list with a RuntimeException,
                // and no partial list is returned.
                throw new RuntimeException(e);
            }
        }
        return zallezoModels;
    }

    public static ZPNotificationModel createNotificationModel(JSONObject pushData) {
        ZPNotificationModel newNmodel = new ZPNotificationModel();

        try {
            newNmodel.setObjectId(pushData.getString("_id"));
            // createdAt and expiresAt are read as epoch milliseconds for Date(long).
            newNmodel.setCreatedAt(new Date(pushData.getLong("createdAt")));
            newNmodel.setNotificationPayload(new ZPNotificationPayload(pushData.getJSONObject("push_data")));

            // Any status other than "acted" is stored as "received". A missing status throws and
            // makes the method return null.
            if (pushData.getString("status").equals("acted"))
                newNmodel.setStatus("acted");
            else
                newNmodel.setStatus("received");

            if (pushData.has("expiresAt"))
                newNmodel.setExpiry(new Date(pushData.getLong("expiresAt")));

            return newNmodel;
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        // Reached only when _id, createdAt, push_data, status or a present expiresAt cannot be
        // read, so callers must handle null.
        return null;
    }
}
