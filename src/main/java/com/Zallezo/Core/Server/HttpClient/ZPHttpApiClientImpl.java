package com.Zallezo.Core.Server.HttpClient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Core.Common.Errors.ZPServerAPIErrorExceptionInternal;
import com.Zallezo.Core.Common.ZPException;
import com.bugsense.trace.BugSenseHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for clients that provide connection to our REST API endpoints.
 * All methods should be asynchronous and callback should be run on UI thread.
 */
public abstract class ZPHttpApiClientImpl implements ZPHttpApiClientInterface {
    private static final String TAG = "ZPHttpApiClientImpl";
    private final static boolean DEBUG = ZPBuildConfig.isDebugMode();
    /**
     * True only while a non-empty session token header is set. Gates the invalid-session
     * broadcast.
     */
    private boolean isSessionValid = false;

    private final String mBaseUrl;


    public ZPHttpApiClientImpl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * @param endPoint relative path of an API endpoint.
     * @return full url of the given relative path.
     */
    protected String resolveUrl(String endPoint) {
        // Any endpoint starting with "http", including https, is used as-is and ignores the base
        // URL.
        if (endPoint.startsWith("http")) {
            return endPoint;
        }
        //address is relative to the base url, so check for correct formatting.

        String finalEndPoint;

        // Dropping one leading slash avoids a double slash after the base path. appendEncodedPath
        // inserts no escaping, so the endpoint must already be encoded.
        if (endPoint.startsWith("/")) {
            finalEndPoint = endPoint.substring(1);

        } else {
            finalEndPoint = endPoint;
        }

        Uri.Builder uriBuilder = Uri.parse(mBaseUrl).buildUpon();
        uriBuilder.appendEncodedPath(finalEndPoint);
        return uriBuilder.build().toString();
    }


    /**
     * Expects {"error":{"code":int,"reason":string}}. A body without these fields throws
     * RuntimeException. For code 1000 the reason is passed twice, through the four-argument
     * constructor.
     */
    protected ZPException createException(Context context, Throwable throwable, JSONObject obj) {
        try {
            if (ZPBuildConfig.isDebugMode()) {
                Log.d(TAG, obj.toString());

            }
            JSONObject errorObject = obj.getJSONObject(ZPHttpApiClientInterface.ERROR);
            int code = errorObject.getInt(ZPHttpApiClientInterface.CODE);
            String reason = errorObject.getString(ZPHttpApiClientInterface.REASON);
            ZPException exception = null;
            if (code == 1000) {
                exception = new ZPException(code, reason, reason, throwable);
            } else {
                exception = new ZPException(code, reason, throwable);
            }

            return exception;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }


    }

    /**
     * Every error except 1009 is sent to BugSense. Code 1001 also broadcasts
     * "com.zallezo.invalidsession" locally, but only while a session token is set.
     */
    protected void reportError(Context context, ZPException exception, String message) {
        if (exception.getErrorCode() != 1009) {
            BugSenseHandler.sendException(new ZPServerAPIErrorExceptionInternal(message));
        }
        if (exception.getErrorCode() == 1001 && isSessionValid) {
            if (DEBUG) {
                Log.d(TAG, "invalid session");
            }

            Intent intent = new Intent("com.zallezo.invalidsession");
            intent.putExtra("error_code", exception.getErrorCode());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Transforms the params maps to Query string. Mainly used for GET queries.
     * Keys and values are appended as they are, without encoding.
     * <p/>
     * Entries with null values are ignored
     */
    protected String appendQueryParams(String strUrl, Map<String, Object> params) {
        // "?" is appended even when no entry follows. Example: {a=1, b=2} gives url?a=1&b=2, in
        // the map's iteration order.
        strUrl = strUrl + "?";
        int ii = 0;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                if (ii > 0) {
                    strUrl = strUrl + "&";
                }
                strUrl = strUrl + entry.getKey() + "=" + entry.getValue().toString();
                ii++;
            }
        }
        return strUrl;
    }

    @Override
    public void setApiHeader(String headerName, @Nullable String headerValue) {
        // Only the session token header changes session state; a null or empty value marks the
        // session invalid.
        if (headerName.equals("x-zallezo-sessiontoken")) {
            isSessionValid = !TextUtils.isEmpty(headerValue);
        }
    }
}
