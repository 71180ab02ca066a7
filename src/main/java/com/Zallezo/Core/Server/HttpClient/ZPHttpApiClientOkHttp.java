/*
 * A REST client built on OkHttp that sends GET, POST, PUT and DELETE requests to a base URL and
 * turns the server's JSON envelope into callback results on the main thread. The constructor sets
 * an 8 second connect timeout, default headers for content type and API key, and a cookie manager
 * that accepts all cookies. perform resolves the URL, builds a request for the method from the
 * current header map with a shared tag, and enqueues it. Its response callback parses the
 * envelope, maps failures to ZPException codes 101, 102, 103 or server codes, and reports server
 * errors. On code 1001 it cancels every tagged request. The header map is shared state, changed by
 * setApiHeader and by multipart POSTs.
 */
package com.Zallezo.Core.Server.HttpClient;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPEndPoints;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPHttpApiClientOkHttp extends ZPHttpApiClientImpl {
    private static String TAG = ZPHttpApiClientOkHttp.class.getSimpleName();
    private final static boolean DEBUG = ZPBuildConfig.isDebugMode();
    /**
     * A single client serves every request, which is what lets one cancel call with REQUEST_TAG
     * reach all pending calls.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Read each time a request is built. setApiHeader adds and removes entries here, and multipart
     * POSTs remove Content-Type.
     */
    private HashMap<String, String> mHeadersMap = new HashMap<>();
    private final CookieManager mCookieManager;
    /**
     * Every request is built with this tag, so cancelling by it stops all requests made through
     * this client.
     */
    private String REQUEST_TAG = "okhttprequest";


    public ZPHttpApiClientOkHttp(String baseUrl) {
        super(baseUrl);
        // Only the connect phase is limited here. A connect timeout surfaces as a
        // SocketTimeoutException and becomes code 103 in onFailure.
        okHttpClient.setConnectTimeout(8000L, TimeUnit.MILLISECONDS);
        mHeadersMap.put("Content-Type", "application/json");
        mHeadersMap.put("x-zallezo-api-key", ZPEndPoints.ZPApiKey());
        mCookieManager = new CookieManager();
        // ACCEPT_ALL stores every cookie the server sends, and clearCookies empties the same
        // store.
        mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        okHttpClient.setCookieHandler(mCookieManager);
    }

    @Override
    public void clearCookies() {
        mCookieManager.getCookieStore().removeAll();
    }


    /**
     * Builds a TLS context that trusts only the certificate in the raw resource. The certificate
     * goes into an empty key store under the alias "ca", and that store initialises a trust
     * manager factory. Any security or I/O failure is rethrown as a RuntimeException.
     */
    private SSLContext getSslContext() {

        try {

            // Load CAs from the raw certificate resource
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = ZPApplication.getContext().getResources().openRawResource(R.raw.zallezo_cert);
            Certificate ca;
            try {
                // The finally block closes the stream even if parsing fails. A failure to close is
                // only printed.
                ca = cf.generateCertificate(caInput);
            } finally {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty key store, and this must happen before
            // setCertificateEntry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented, and a null SecureRandom
            // lets the provider pick its default.
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void get(Context context, String endPoint, Map<String, Object> params, ZPRequestCompletedCallback callback) {
        perform(context, GET, endPoint, params, callback);
    }

    @Override
    public void post(Context context, String endPoint, Map<String, Object> params, ZPRequestCompletedCallback callback) {
        perform(context, POST, endPoint, params, callback);
    }

    @Override
    public void put(Context context, String endPoint, Map<String, Object> params, ZPRequestCompletedCallback callback) {
        perform(context, PUT, endPoint, params, callback);
    }

    @Override
    public void delete(Context context, String endPoint, Map<String, Object> params, ZPRequestCompletedCallback callback) {
        perform(context, DELETE, endPoint, params, callback);
    }

    @Override
    public void setApiHeader(String headerName, String headerValue) {
        // The map is updated first. The base class then records whether the session-token header
        // is set, which reportError checks before broadcasting an invalid session.
        if (TextUtils.isEmpty(headerValue)) {
            mHeadersMap.remove(headerName);
        } else {
            mHeadersMap.put(headerName, headerValue);
        }
        super.setApiHeader(headerName, headerValue);
    }

    /**
     * Every path delivers results only through handler posts, so callback methods always run on
     * the main thread. A method string other than the four constants matches no case, so nothing
     * is sent and the callback is never called.
     */
    private void perform(final Context context, final String method, String endPoint, @Nullable Map<String, Object> params, final ZPRequestCompletedCallback callback) {

        final Callback responseCallback = new Callback() {
            //access main thread Looper
            Handler handler = new Handler(context.getMainLooper());

            @Override
            public void onFailure(Request request, final IOException e) {

                if (DEBUG) {
                    String message = String.format("****Response: %s %s\n%s",
                            request.method(),
                            request.httpUrl().toString(),
                            TextUtils.isEmpty(e.getMessage()) ? "empty" : e.getMessage());

                    Log.d(getTag(), message);


                }
                final ZPException zpException;
                // Network failures map to two client-side codes: 103 for a socket timeout and 102
                // for any other IOException, both with an empty reason.
                if (e instanceof SocketTimeoutException) {
                    zpException = new ZPException(103, "", e);
                } else {
                    zpException = new ZPException(102, "", e);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new empty context map is passed with each callback, as the callback
                        // interface requires a non-null one.
                        callback.onFailure(zpException, new HashMap<String, Object>());
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {

                    if (DEBUG) {
                        Log.d(getTag(), "onResponse: " + response.toString());
                    }
                    // Reading the body can throw IOException. The catch below routes that through
                    // onFailure so it also becomes code 102 or 103.
                    String jsonData = response.body().string();
                    final Request request = response.request();

                    // Built even outside debug builds, because reportError sends this text when
                    // the server returns an error.
                    final String message = String.format("****Response: %s %s\n%s",
                            request.method(),
                            request.httpUrl().toString(),
                            jsonData);

                    if (DEBUG) {
                        Log.d(getTag(), message);
                    }

                    final JSONObject responseToReturn = new JSONObject(jsonData.trim());
                    // Example: {"ok":true,"response":{"id":1}} calls onSuccess with the inner
                    // object. A body without "ok" throws JSONException and becomes code 101.
                    if (responseToReturn.getBoolean(ZPHttpApiClientInterface.OK)) {
                        // get accepts any JSON type, so the success value may be an object, an
                        // array or a primitive. A missing "response" key also ends up as code 101.
                        final Object data = responseToReturn.get(ZPHttpApiClientInterface.RESPONSE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(data, new HashMap<String, Object>());
                            }
                        });
                    } else {
                        // createException reads error.code and error.reason. If either is missing
                        // it throws a RuntimeException, which no catch here handles, and the
                        // callback is then never called.
                        final ZPException exception = createException(context, new Exception(), responseToReturn);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(exception, new HashMap<String, Object>());
                                // Runs after the caller's onFailure on the main thread. Code 1009
                                // is not sent to BugSense, and 1001 also broadcasts an invalid
                                // session while a token is set.
                                reportError(context, exception, message);
                            }
                        });
                        // invalid session: cancel all pending requests
                        if (exception.getErrorCode() == 1001) {
                            // This cancel runs on the worker thread at once, before the posted
                            // onFailure runs, and applies to every request carrying the shared
                            // tag.
                            okHttpClient.cancel(REQUEST_TAG);
                            if (DEBUG) {
                                Log.d(getTag(), "Requests cancelled");
                            }
                        }
                    }

                } catch (final JSONException e) {
                    if (ZPBuildConfig.isDebugMode()) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Code 101 covers any body that is not valid JSON and any envelope
                            // missing "ok" or "response".
                            callback.onFailure(new ZPException(101, "Internal Parsing error", e), new HashMap<String, Object>());
                        }
                    });
                } catch (IOException e) {
                    onFailure(response.request(), e);
                }

            }
        };


        Request request = null;
        // An endpoint starting with "http" is used as given. Otherwise one leading slash is
        // dropped and the path is appended to the base URL, so "/users" and "users" resolve the
        // same way.
        String resolvedUrl = resolveUrl(endPoint);

        switch (method) {
            case "GET": {
                String url = resolvedUrl;
                // Query values are appended unencoded, and entries with null values are skipped.
                // Example: {"page":2,"q":null} gives "url?page=2".
                if (params != null && !params.isEmpty()) {
                    url = appendQueryParams(resolvedUrl, params);
                }


                request = new Request.Builder()
                        .url(url)
                        .headers(Headers.of(mHeadersMap))
                        .tag(REQUEST_TAG)
                        .build();
                okHttpClient.newCall(request).enqueue(responseCallback);
                break;
            }
            case "POST": {
                RequestBody body = null;
                //check if there is any files to upload, so use multipart requests
                // TODO: This needs optimising to break the for loop in the first element check.
                boolean hasFiles = false;
                // params must be non-null here. If any value is a File, the whole body becomes a
                // multipart form. Example: {"photo":File,"title":"x"} gives a part "photo" holding
                // the file and a text part "title" with value "x".
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (param.getValue() instanceof File) {
                        hasFiles = true;
                        MultipartBuilder builder = new MultipartBuilder();
                        builder.type(MultipartBuilder.FORM);
                        for (Map.Entry<String, Object> formDataFile : params.entrySet()) {
                            if (formDataFile.getValue() instanceof File) {
                                File f = (File) formDataFile.getValue();
                                // Every file is sent with an image/jpeg media type, and its
                                // absolute path is used as the part's file name.
                                builder.addFormDataPart(formDataFile.getKey(), f.getAbsolutePath(), RequestBody.create(MediaType.parse("image/jpeg"), f));
                            } else {
                                builder.addFormDataPart(formDataFile.getKey(), formDataFile.getValue().toString());
                            }
                        }
                        body = builder.build();
                        // Content-Type is taken out of the shared header map so that it does not
                        // override the multipart body's own type. This method does not put it
                        // back.
                        mHeadersMap.remove("Content-Type");
                    }

                }

                // data is not file, so create a single part request adding all members
                if (!hasFiles) {
                    // Without files, every entry is serialised into one JSON object and sent as an
                    // application/json body.
                    JSONObject jsob = new JSONObject(params);
                    body = RequestBody.create(MediaType.parse("application/json"), jsob.toString());
                }


                request = new Request.Builder()
                        .url(resolvedUrl)
                        .headers(Headers.of(mHeadersMap))
                        .post(body)
                        .tag(REQUEST_TAG)
                        .build();
                okHttpClient.newCall(request).enqueue(responseCallback);
                break;
            }
            case "PUT": {

                // PUT always sends JSON and has no multipart path, so File values are not uploaded
                // as files here.
                JSONObject jsob = new JSONObject(params);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsob.toString());

                request = new Request.Builder()
                        .url(resolvedUrl)
                        .headers(Headers.of(mHeadersMap))
                        .put(body)
                        .tag(REQUEST_TAG)
                        .build();
                okHttpClient.newCall(request).enqueue(responseCallback);
                break;
            }
            case "DELETE": {
                // DELETE sends params in the query string, the same way GET does, and sends no
                // body.
                String url = resolvedUrl;
                if (params != null && !params.isEmpty()) {
                    url = appendQueryParams(resolvedUrl, params);
                }

                request = new Request.Builder()
                        .url(url)
                        .headers(Headers.of(mHeadersMap))
                        .delete()
                        .tag(REQUEST_TAG)
                        .build();

                okHttpClient.newCall(request).enqueue(responseCallback);
                break;
            }
        }
        if (DEBUG && request != null) {

            // The log shows the resolved URL without the appended query string and shows the
            // parameters separately.
            String message = String.format("****Request %s %s\nHeaders:%s \nParams:%s",
                    method,
                    resolvedUrl,
                    request.headers(),
                    params == null ? "empty" : params.toString());

            Log.d(TAG, message);

        }

    }

    private void leaveResponseBreadcrumb(String message, JSONObject jsonObject) {
    }


    static String getTag() {
        return TAG;
    }

}
