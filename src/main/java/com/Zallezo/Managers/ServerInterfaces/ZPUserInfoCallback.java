/*
 * Has the same shape as ZPServerCallback: one method that receives a JSON response and an
 * exception.
 */
package com.Zallezo.Managers.ServerInterfaces;

import org.json.JSONObject;

public interface ZPUserInfoCallback {
    void onRequestCompleted(JSONObject response, Exception exception);
}
