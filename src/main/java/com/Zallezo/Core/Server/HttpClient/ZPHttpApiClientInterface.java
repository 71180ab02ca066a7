/*
 * Contract for the asynchronous REST client: one method per HTTP verb taking an endpoint, a params
 * map and a completion callback, plus header and cookie control. The string constants name the
 * keys of the server's JSON envelope and the method names the implementation dispatches on.
 */
package com.Zallezo.Core.Server.HttpClient;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public interface ZPHttpApiClientInterface {

    /**
     * A reply looks like {"ok":true,"response":...}, or has "ok" false with an "error" object
     * holding "code" and "reason".
     */
    String OK = "ok";
    String RESPONSE = "response";
    String ERROR = "error";
    String CODE = "code";
    String REASON = "reason";


    String GET = "GET";
    String POST = "POST";
    String PUT = "PUT";

    String DELETE = "DELETE";

    void get(Context context, String endPoint, @Nullable Map<String, Object> params, ZPRequestCompletedCallback callback);

    /**
     * params must be non-null for post and put because the OkHttp implementation iterates it or
     * wraps it in a JSONObject.
     */
    void post(Context context, String endPoint, @NonNull Map<String, Object> params, ZPRequestCompletedCallback callback);

    void put(Context context, String endPoint, @NonNull Map<String, Object> params, ZPRequestCompletedCallback callback);

    void delete(Context context, String endPoint, @Nullable Map<String, Object> params, ZPRequestCompletedCallback callback);


    /**
     * In the OkHttp implementation, a null or empty value removes the header.
     */
    void setApiHeader(String headerName, @Nullable String headerValue);

    void clearCookies();

}
