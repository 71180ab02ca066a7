/*
 * Asks the Google Distance Matrix web service for travel time and distance between two
 * coordinates, and hands the parsed JSON back on the main thread. A lazily created shared instance
 * owns one OkHttpClient and a default header map. fetchTimeDistance builds the URL, enqueues the
 * call and adapts the private listener to the caller's ZPServerCallback. createCallback turns
 * network failures, unreadable bodies and parsed replies into a single listener call, posted to
 * the context's main looper. Each delivery carries either a JSON object or an exception, never
 * both.
 */
package com.Zallezo.Core.Server.Google;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Managers.ServerInterfaces.ZPServerCallback;
import com.Zallezo.R;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ZPGoogleApi {

    private final static String TAG = ZPGoogleApi.class.getSimpleName();

    static ZPGoogleApi sharedInstance;
    final OkHttpClient httpClient = new OkHttpClient();

    private interface GoogleApiCallListener {
        void onCompleted(JSONObject response, Exception exception);
    }


    private ZPGoogleApi() {
    }

    /**
     * The instance initializer runs at construction, so every request from this instance carries a
     * JSON content type.
     */
    HashMap<String, String> headers = new HashMap<>();
    {
        headers.put("Content-Type", "application/json");
    }

    public static ZPGoogleApi getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ZPGoogleApi();
        }
        return sharedInstance;
    }


    public void fetchTimeDistance(final Context context, final LatLng origin, final LatLng destination, final ZPServerCallback callback) {
        // Locale.US keeps the decimal separator a dot even where the device locale uses a comma.
        // %f prints six decimals, so a latitude of 48.8566 is sent as 48.856600. The key comes
        // from a string resource.
        final String url = String.format(Locale.US, "https://maps.googleapis.com/maps/api/distancematrix/json?origins=%f,%f&destinations=%f,%f&key=%s",
                origin.latitude, origin.longitude, destination.latitude, destination.longitude, context.getString(R.string.google_maps_api));

        Log.d(TAG,url);

        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .build();

        // enqueue returns at once and the reply arrives on an OkHttp worker thread. The anonymous
        // listener forwards both the response and the exception unchanged to the caller's
        // callback.
        httpClient.newCall(request).enqueue(createCallback(context, new GoogleApiCallListener() {
            @Override
            public void onCompleted(JSONObject response, Exception exception) {
                callback.onRequestCompleted(response, exception);
            }
        }));
    }

    Callback createCallback(final Context context, final GoogleApiCallListener listener) {
        return new Callback() {
            // The Handler is bound to the main looper, so every listener call below runs on the UI
            // thread rather than the worker thread.
            Handler handler = new Handler(context.getMainLooper());

            @Override
            public void onFailure(Request request, final IOException ioException) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(null, ioException);
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                // The HTTP status is not inspected. Any body that parses as a JSON object is
                // delivered as a response, including an error reply from the service.
                try {
                    String jsonData = response.body().string();
                    // Surrounding whitespace is trimmed before parsing. A body that is not a JSON
                    // object throws and is delivered through the catch below.
                    final JSONObject responseToReturn = new JSONObject(jsonData.trim());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompleted(responseToReturn, null);
                        }
                    });

                } catch (final Exception e) {
                    // The stack trace is printed only in debug builds, but the exception reaches
                    // the listener in every build.
                    if (ZPBuildConfig.isDebugMode()) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompleted(null, e);
                        }
                    });
                }
            }
        };
    }

}
