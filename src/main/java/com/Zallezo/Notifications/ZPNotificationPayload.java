package com.Zallezo.Notifications;

import android.content.Intent;
import android.net.Uri;

import com.Zallezo.Common.ZPConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of a push notification (ZPConstants.PushNotification keys): "alert" text, action "a"
 * (fz, oz, p or an http(s) URL), type "t", dialog flag "d", object id "o", and the action's data
 * under ZPConstants.ServerKeys.actionData ("action_data").
 */
public class ZPNotificationPayload {

    private final JSONObject mPayload;

    public ZPNotificationPayload(JSONObject payload) {
        mPayload = payload;
    }

    /**
     * From the JSON text of a push intent's "com.parse.Data" extra; null when it is missing or not
     * JSON.
     */
    public static ZPNotificationPayload createPayload(Intent intent) {
        String data = intent != null ? intent.getStringExtra(ZPConstants.PushNotification.payload) : null;
        if (data == null) {
            return null;
        }
        try {
            return new ZPNotificationPayload(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getPayload() {
        return mPayload;
    }

    public String getAction() {
        return mPayload.optString(ZPConstants.PushNotification.action, null);
    }

    /**
     * The action as a link, for actions that are URLs.
     */
    public Uri getActionURI() {
        String action = getAction();
        return action != null ? Uri.parse(action) : null;
    }

    /**
     * Zallezo code for fz and oz, page number for p.
     */
    public String getActionData() {
        return mPayload.optString(ZPConstants.ServerKeys.actionData, null);
    }

    public boolean isDialog() {
        return mPayload.optBoolean(ZPConstants.PushNotification.dialog, false);
    }

    /**
     * 1 premium zallezo, 2 zallezo request, 0 when absent.
     */
    public int getType() {
        return mPayload.optInt(ZPConstants.PushNotification.type, 0);
    }

    public String getObjectId() {
        return mPayload.optString(ZPConstants.PushNotification.objectId, null);
    }
}
