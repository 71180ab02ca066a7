/*
 * Declares one completion method that receives a JSON response and an exception together.
 */
package com.Zallezo.Managers.ServerInterfaces;

import org.json.JSONObject;

public interface ZPServerCallback {
    void onRequestCompleted(JSONObject response, Exception exception);
}
