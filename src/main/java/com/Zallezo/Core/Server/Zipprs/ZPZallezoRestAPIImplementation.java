/*
 * Sends zallezo, picture, notification, store, campaign, config and reverse-geocoding requests to
 * a server and turns the replies into app models. Each method builds a parameter map, picks a path
 * from ZPZipprsRoute and calls get, post, put or delete on an HTTP client. The JSON reply then
 * goes to ZPZippprServerConverter, a model constructor or a plain map before reaching the caller's
 * callback. Callers get the one instance from getSharedInstance; no call order is required beyond
 * that. Reverse geocoding alone builds its own OkHttp client on a base URL chosen by the debug
 * flag.
 */
package com.Zallezo.Core.Server.Zipprs;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPAddressParserProvider;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPJSONHandler;
import com.Zallezo.Contacts.ZPContactModel;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.HttpClient.ZPHttpApiClientInterface;
import com.Zallezo.Core.Server.HttpClient.ZPHttpApiClientOkHttp;
import com.Zallezo.Core.Server.HttpClient.ZPHttpClientProvider;
import com.Zallezo.Core.Server.HttpClient.ZPRequestCompletedCallback;
import com.Zallezo.Core.Server.ZPZippprServerConverter;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPNotificationModel;
import com.Zallezo.Pictures.ZPPictureModel;
import com.Zallezo.Pictures.ZPPictureUploadModel;
import com.Zallezo.Services.ZPFetchServiceIntegrationsList;
import com.Zallezo.Services.ZPServiceIntegrationModel;
import com.Zallezo.ZallezoStore.ZPFetchZallezoStoreListItems;
import com.Zallezo.ZallezoStore.ZPZallezoStoreItem;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the single REST gateway for zallezo operations. Every call is asynchronous, and results
 * arrive only through the given callback. Most callbacks carry either a result or an exception,
 * with the other null.
 */
public final class ZPZallezoRestAPIImplementation implements ZPZallezoRestAPIInterface {

    /**
     * Created lazily by getSharedInstance and then reused for every later call.
     */
    private static ZPZallezoRestAPIImplementation sInstance;
    /**
     * Captured once in the constructor. Only fetchNearbyBuildingZipprs uses this field; the other
     * methods ask ZPHttpClientProvider for a client on each call.
     */
    private ZPHttpApiClientInterface mHttpClient;

    /**
     * Log tag for the coordinate log line written in getReverseGeoAddress.
     */
    private static final String TAG = "ZPZallezoRestAPIImplement";

    /**
     * Read once when the class is initialised; getReverseGeoAddress uses it to choose between the
     * dev and prod base URLs.
     */
    private static final boolean DEBUG = ZPApplication.isDebugMode();

    /**
     * Paths relative to the shared client's base URL. create, delete and fetch share one path and
     * differ only by HTTP verb. Entries ending in a slash (update, services, updateNotification,
     * campaignMessages) have an id appended by the caller.
     */
    interface ZPZipprsRoute {
        String create = "/zipprs";
        String delete = "/zipprs";
        String update = "/zipprs/";
        String query = "/zipprs/query";
        String fetch = "/zipprs";
        String addPicture = "/zipprs/photos/add";
        String replacePicture = "/zipprs/photos/replace";
        String nearbyBuildings = "/zipprs/nearbyBuildingZipprs";
        /**
         * Ends in '?' so getReverseGeoAddress can append the query string directly.
         */
        String revGeoEndPoint = "/revgeo/google2zippr?";
        /**
         * These two are full base URLs, not paths; they are passed to a separate
         * ZPHttpApiClientOkHttp rather than to the shared client.
         */
        String addressFormatUrlDev = "https://devutils.example";
        String addressFormatUrlProd = "https://utils.example";
        String services = "/services/zipprs/";
        String shareZallezo = "/zipprs/share";
        String syncConfig = "/configurations/android";
        String validateZallezo = "/geo/validatezippr";
        String fetchNotifications = "/notifications";
        String updateNotification = "/notifications/";
        String store = "/store";
        String dynamicContent = "/banners";
        String campaignMessages = "/campaigns/messages/";
        /**
         * The zallezo code is concatenated as given, so it becomes the raw query value.
         */
        String getSequntialZallezo = "/sequentialzipprs/zallezoWithoutPrefixCode?zallezo=";
    }

    /**
     * Private so the only instance comes from getSharedInstance.
     */
    private ZPZallezoRestAPIImplementation() {
        mHttpClient = ZPHttpClientProvider.getHttpClient();
    }

    /**
     * The first call creates the instance and every later call returns that same object. The
     * return type is the interface, so callers see only ZPZallezoRestAPIInterface methods.
     */
    public static ZPZallezoRestAPIInterface getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPZallezoRestAPIImplementation();
        }
        return sInstance;
    }

    /**
     * POSTs the postal code and coordinates of the model to the validation route. On success the
     * reply's "status" string is read through ZPJSONHandler. In both outcomes the same model
     * object is handed back; on failure the status is null and the exception is set.
     */
    @Override
    public void validateZallezo(final Context context, final ZPZallezoModel zallezoModel, final ValidateZallezoCallback callback) {
        // The body is {"zallezo": {"address": {"postal_code": ...}}, "location": {"latitude": ...,
        // "longitude": ...}}. If a put fails, whatever was filled so far is still sent.
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            // These objects are filled inside the instance initialiser of an anonymous HashMap
            // subclass, so they exist before the put calls below run.
            JSONObject zallezo = new JSONObject();
            JSONObject address = new JSONObject();
            JSONObject location = new JSONObject();

            try {
                // getAddress() and getLocation() must not be null. The catch below handles only
                // JSONException, so a NullPointerException here leaves validateZallezo before any
                // request is sent.
                address.put("postal_code", zallezoModel.getAddress().getPostalCode());
                zallezo.put("address", address);

                location.put("latitude", zallezoModel.getLocation().latitude);
                location.put("longitude", zallezoModel.getLocation().longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Both objects are added even after a caught JSONException, so a partly built body can
            // still go out.
            put("zallezo", zallezo);
            put("location", location);
        }};
        ZPHttpClientProvider.getHttpClient().post(context, ZPZipprsRoute.validateZallezo, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                // The success reply is cast to JSONObject, so this route is expected to answer
                // with an object, not an array.
                ZPJSONHandler handler = new ZPJSONHandler((JSONObject) result);
                String status = handler.getString("status");
                callback.onZallezoValidated(zallezoModel, status, null);
            }

            @Override
            public void onFailure(@NonNull ZPException ex, @NonNull HashMap<String, Object> headers) {
                callback.onZallezoValidated(zallezoModel, null, ex);
            }
        });
    }

    /**
     * Serialises the model with toMap and POSTs it to the create route. On success the reply is
     * converted into a new ZPZallezoModel, so the callback receives a different object from the
     * one passed in.
     */
    @Override
    public void createZallezo(Context context, ZPZallezoModel zallezo,
                            final CreateZallezoCallback completion) {
        try {
            HashMap<String, Object> params = zallezo.toMap();
            ZPHttpClientProvider.getHttpClient().post(context, ZPZipprsRoute.create, params,
                    new ZPRequestCompletedCallback() {
                        @Override
                        public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                            ZPZallezoModel zallezoModel = ZPZippprServerConverter
                                    .toZallezoModel(
                                            (JSONObject) result);

                            completion.onZallezoCreated(zallezoModel, null);
                        }

                        @Override
                        public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                            completion.onZallezoCreated(null, exception);
                        }
                    });
        } catch (JSONException e) {
            // toMap failed, so no request is made. The callback runs synchronously on the caller's
            // thread with error code -1.
            completion.onZallezoCreated(null, new ZPException(-1, e.getMessage(), e));
        }
    }

    /**
     * Serialises the model, drops keys the request must not carry and PUTs the rest to the update
     * path plus the zallezo code. On success the reply's fields are merged into the model's data
     * and that same model instance is returned.
     */
    @Override
    public void updateZallezo(Context context, final ZPZallezoModel zallezo,
                            final UpdateZallezoCallback completion) {
        try {
            Map<String, Object> params = zallezo.toMap();

            //removing irrelevant keys
            params.keySet().removeAll(new ArrayList<String>() {{
                add("_id");
                add("createdAt");
                add("updatedAt");
                add("zallezo");
                add("created_by");
                add("zp_url");
                add("countrycode");
                add("user_objectid");
                add("verification_status");
            }});


            // The code is appended after the trailing slash, e.g. "/zipprs/" + "ABC123" gives
            // "/zipprs/ABC123".
            String url = ZPZipprsRoute.update + zallezo.getZallezoCode();

            ZPHttpClientProvider.getHttpClient().put(context, url, params, new ZPRequestCompletedCallback() {
                @Override
                public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object>
                        headers) {
                    // Every key in the reply is written into the JSONObject returned by getData().
                    // A key present in both takes the reply's value; keys absent from the reply
                    // keep their old value.
                    JSONObject currentData = zallezo.getData();
                    JSONObject updatedData = (JSONObject) result;

                    //update the model object
                    Iterator<String> keys = updatedData.keys();
                    while (keys.hasNext()) {
                        String currentDynamicKey = (String) keys.next();
                        try {
                            // A failed put for one key is printed and skipped, and the loop
                            // carries on with the remaining keys.
                            currentData.put(currentDynamicKey, updatedData.get(currentDynamicKey));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Passes the original instance rather than a model rebuilt from the reply.
                    completion.onZallezoUpdated(zallezo, null);
                }

                @Override
                public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                    completion.onZallezoUpdated(null, apiException);
                }
            });
        } catch (JSONException e) {
            // toMap failed before any request, so the callback runs synchronously with error code
            // -1.
            completion.onZallezoUpdated(null, new ZPException(-1, e.getMessage(), e));
        }

    }

    /**
     * Sends the single code under "zallezo_codes" as a DELETE on the same path used for create.
     * The success body is ignored; a null exception means success.
     */
    @Override
    public void deleteZallezo(Context context, final ZPZallezoModel zallezo,
                            final DeleteZallezoCallback completion) {
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("zallezo_codes", zallezo.getZallezoCode());
        }};
        ZPHttpClientProvider.getHttpClient().delete(context, ZPZipprsRoute.delete, params, new
                ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                        completion.onZallezoDeleted(null);
                    }

                    @Override
                    public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                        completion.onZallezoDeleted(apiException);
                    }
                });

    }

    @Override
    public void fetchZallezo(Context context, String zallezoCode, String searchTerm,
                           final FetchZallezoCallback callback) {
        // Wraps the one code in a list so the lookup can reuse fetchZipprs.
        List<String> zallezoCodes = new ArrayList<String>() {{
            add(zallezoCode);
        }};
        // The callback therefore receives a list, which may hold zero, one or more models
        // depending on the reply.
        fetchZipprs(context, zallezoCodes, callback);
    }

    @Override
    public void fetchZipprs(Context context, List<String> zallezoCodes, final FetchZallezoCallback callback) {

        // Codes are joined with commas, e.g. ["A1", "B2"] becomes "A1,B2". An empty list gives an
        // empty string.
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("zallezo_codes", TextUtils.join(",", zallezoCodes));
        }};
        // A GET whose success reply is cast to JSONArray.
        ZPHttpClientProvider.getHttpClient().get(context, ZPZipprsRoute.fetch, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                List<ZPZallezoModel> zallezoModels = new ArrayList<>();

                // The converter's result is copied into a list created here, and that list is what
                // the callback receives.
                zallezoModels.addAll(ZPZippprServerConverter.toZallezoModels((JSONArray) result));

                callback.onFetchCompleted(zallezoModels, null);
            }

            @Override
            public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                callback.onFetchCompleted(null, apiException);
            }
        });
    }

    /**
     * POSTs the zallezo code and a File built from the picture's path under "image". How the File
     * is encoded is up to the HTTP client. On success the reply object becomes a ZPPictureModel.
     */
    @Override
    public void uploadPicture(Context context, final ZPPictureUploadModel pictureModel,
                              final PictureUploadCallback callback) {

        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("zallezo_code", pictureModel.getZallezoCode());
            // The File is built only from the path string; this method does not check that the
            // file exists.
            put("image", new File(pictureModel.getAbsolutePathUri()));
        }};
        ZPHttpClientProvider.getHttpClient().post(context, ZPZipprsRoute.addPicture, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                callback.onPictureUploaded(new ZPPictureModel(((JSONObject) result)), null);
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                callback.onPictureUploaded(null, exception);
            }
        });

    }

    /**
     * Same request and reply handling as uploadPicture, but sent to the replace route with a
     * media_id added. It reports through the same PictureUploadCallback method.
     */
    @Override
    public void replacePicture(Context context, final ZPPictureUploadModel pictureModel,
                               final PictureUploadCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("zallezo_code", pictureModel.getZallezoCode());
            put("image", new File(pictureModel.getAbsolutePathUri()));
            // media_id selects which existing picture of the zallezo is replaced.
            put("media_id", pictureModel.getMediaId());
        }};
        ZPHttpClientProvider.getHttpClient().post(context, ZPZipprsRoute.replacePicture, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                callback.onPictureUploaded(new ZPPictureModel(((JSONObject) result)), null);
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                callback.onPictureUploaded(null, exception);
            }
        });

    }

    /**
     * GETs building zallezos around a location, passing latitude, longitude, radius and limit as
     * parameters. For example, (12.9, 77.6) with radius 500 and limit 10 sends those four values
     * unchanged. The reply array is converted with ZPZippprServerConverter.
     */
    @Override
    public void fetchNearbyBuildingZipprs(Context context, final Location location, final int
            searchRadius, final int limit, final FetchNearbyZipprsCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("latitude", location.getLatitude());
            put("longitude", location.getLongitude());
            put("radius", searchRadius);
            put("limit", limit);
        }};
        mHttpClient.get(context, ZPZipprsRoute.nearbyBuildings, params, new
                ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object>
                            headers) {
                        // Unlike fetchZipprs, the converter's list goes to the callback as
                        // returned, without a copy.
                        List<ZPZallezoModel> buildingZippers = ZPZippprServerConverter.toZallezoModels
                                ((JSONArray) result);
                        callback.onFetchNearbyBuildingsCompleted(buildingZippers, null);

                    }

                    @Override
                    public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                        callback.onFetchNearbyBuildingsCompleted(null, apiException);
                    }
                });
    }

    /**
     * GETs the service integrations for one zallezo and builds a ZPServiceIntegrationModel from
     * each element of the reply array. The result is all or nothing.
     */
    @Override
    public void fetchServiceIntegrationsList(Context context, ZPZallezoModel zallezo, final ZPFetchServiceIntegrationsList completionCallback) {
        // The zallezo code travels in the path, so no parameters are needed, e.g.
        // "/services/zipprs/ABC123".
        String serviceIntegrationKey = ZPZipprsRoute.services + zallezo.getZallezoCode();

        HashMap<String, Object> params = new HashMap<>();

        ZPHttpClientProvider.getHttpClient().get(context, serviceIntegrationKey, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                JSONArray services = (JSONArray) result;
                ArrayList<ZPServiceIntegrationModel> serviceIntegrationModels = new ArrayList<>();

                // One bad element ends the whole call. For example, with three elements and a
                // second that is not an object, the first model is discarded, the callback gets
                // null plus the wrapped exception, and the return stops a second callback.
                for (int i = 0; i < services.length(); i++) {
                    try {
                        serviceIntegrationModels.add(new ZPServiceIntegrationModel(services.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //service object could not be created!
                        completionCallback.onListFetched(null, new ZPException(e));
                        return;
                    }
                }
                completionCallback.onListFetched(serviceIntegrationModels, null);
            }

            @Override
            public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                completionCallback.onListFetched(null, apiException);
            }
        });
    }

    /**
     * GETs the store list with no parameters and builds a ZPZallezoStoreItem from each element.
     * One bad element fails the whole list, as in fetchServiceIntegrationsList.
     */
    @Override
    public void fetchZallezoStoreItemsList(Context context, final ZPFetchZallezoStoreListItems completionCallback) {
        HashMap<String, Object> params = new HashMap<>();
        ZPHttpClientProvider.getHttpClient().get(context, ZPZipprsRoute.store, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                JSONArray services = (JSONArray) result;
                ArrayList<ZPZallezoStoreItem> serviceIntegrationModels = new ArrayList<>();

                for (int i = 0; i < services.length(); i++) {
                    try {
                        serviceIntegrationModels.add(new ZPZallezoStoreItem(services.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //store item could not be created!
                        completionCallback.onListFetched(null, e);
                        return;
                    }
                }
                completionCallback.onListFetched(serviceIntegrationModels, null);
            }

            @Override
            public void onFailure(@NonNull ZPException e, @NonNull HashMap<String, Object> headers) {
                completionCallback.onListFetched(null, e);
            }
        });
    }

    /**
     * Calls the bare campaign messages path when campaignId is null and appends the id otherwise.
     * The reply array becomes a map from each entry's "event" to its reworked "message".
     */
    @Override
    public void fetchCampaignOffersInfo(Context context, @Nullable String campaignId, final FetchCampaignOffersInfoCallback completionCallback) {
        String endPoint = ZPZipprsRoute.campaignMessages;
        if (campaignId != null) {
            endPoint = endPoint + campaignId;
        }
        ZPHttpClientProvider.getHttpClient().get(context, endPoint, new HashMap<String, Object>(), new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                JSONArray jsonArray = ((JSONArray) object);
                HashMap<String, String> eventMsgHashMap = new HashMap<>();
                // Unlike the list fetches above, a bad entry is printed and skipped while the rest
                // are kept. If two entries share an event, the later one overwrites the earlier.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String message = jsonObject.getString("message");
                        // Colours bold text when the message is shown as HTML. For example, "Get
                        // <b>50%</b> off" becomes "Get <b><font color=...>50%</font></b> off".
                        message = message.replace("<b>", "<b><font color='#F05A28'>").replace("</b>", "</font></b>");
                        eventMsgHashMap.put(jsonObject.getString("event"), message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The map can be empty, for example for an empty reply or when every entry failed,
                // and is still reported as success.
                completionCallback.onCampaignOffersInfoFetched(eventMsgHashMap, null);
            }

            @Override
            public void onFailure(@NonNull ZPException e, @NonNull HashMap<String, Object> headers) {
                completionCallback.onCampaignOffersInfoFetched(null, e);
            }
        });
    }

    /**
     * POSTs the zallezo code, the custom message and each contact's getData() collected into a
     * JSONArray. Success ignores the reply body; a null exception means success.
     */
    @Override
    public void shareZallezo(Context context, String zallezoCode, String message, List<ZPContactModel>
            contacts,
                           final ContactsServerUpdateListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("zallezo_code", zallezoCode);
            put("custom_message", message);
            JSONArray cts = new JSONArray();
            // contacts must not be null. An empty list sends an empty array, and the contacts keep
            // their list order.
            for (ZPContactModel ct : contacts) {
                cts.put(ct.getData());
            }
            put("contacts", cts);
        }};
        ZPHttpClientProvider.getHttpClient().post(context, ZPZipprsRoute.shareZallezo, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                listener.onShareContactsCompleted(null);
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                listener.onShareContactsCompleted(exception);
            }
        });

    }

    /**
     * GETs the Android configuration. A null listener is allowed, and the request is still sent.
     */
    @Override
    public void syncConfig(Context context, final ConfigSyncCompletionListener completionListener) {
        ZPHttpClientProvider.getHttpClient().get(context, ZPZipprsRoute.syncConfig, new HashMap<String, Object>(), new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object>
                    headers) {
                if (completionListener != null) {
                    // The raw reply object is passed on unparsed, with true marking success.
                    completionListener.onConfigSynced(object, true);
                }
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (completionListener != null) {
                    // Failure is signalled only by null and false; the ZPException itself is not
                    // passed on.
                    completionListener.onConfigSynced(null, false);
                }
            }
        });
    }

    /**
     * GETs at most limit notifications newer than afterTime. The raw reply goes to the callback
     * unparsed, and a null callback is allowed.
     */
    @Override
    public void fetchNotificationsAfterParticularDate(Context context, final int limit, final
    Date
            afterTime, final FetchNotificationsCallback callback) {

        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("limit", limit);
            // Sent as epoch milliseconds from Date.getTime(); for example, a Date one second after
            // the epoch gives 1000. afterTime must not be null.
            put("after", afterTime.getTime());
        }};
        ZPHttpClientProvider.getHttpClient().get(context, ZPZipprsRoute.fetchNotifications,
                params, new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object result, @NonNull HashMap<String,
                            Object> headers) {
                        if (callback != null) {
                            callback.onFetchCompleted(result, null);
                        }

                    }

                    @Override
                    public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                        if (callback != null) {
                            callback.onFetchCompleted(null, apiException);
                        }
                    }
                });
    }

    /**
     * PUTs status "acted" to the notifications path plus the notification's object id. In both
     * outcomes the callback receives the same notification; only the exception tells success from
     * failure.
     */
    @Override
    public void updateNotificationStatusAsActedToServer(Context context, final
    ZPNotificationModel notification, final UpdateNotificationCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("status", "acted");
        }};
        ZPHttpClientProvider.getHttpClient().put(context, ZPZipprsRoute.updateNotification + notification
                .getObjectId(), params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object> headers) {
                if (callback != null) {
                    callback.onNotificationUpdated(notification, null);
                }
            }

            @Override
            public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String, Object> headers) {
                if (callback != null) {
                    callback.onNotificationUpdated(notification, apiException);
                }
            }
        });
    }

    /**
     * GETs banner content and parses each element as a ZPServiceIntegrationModel. Unlike
     * fetchServiceIntegrationsList, an empty result is reported as an error.
     */
    @Override
    public void fetchDynamicContent(Context context, LatLng latLng, final
    ZPFetchServiceIntegrationsList completionListener) {


        Map<String, Object> params = new HashMap<>();
        // With a null latLng the request goes out with no parameters at all.
        if (latLng != null) {
            params.put("latitude", latLng.latitude);
            params.put("longitude", latLng.longitude);
        }

        ZPHttpClientProvider.getHttpClient().get(context, ZPZipprsRoute.dynamicContent, params,
                new
                        ZPRequestCompletedCallback() {
                            @Override
                            public void onSuccess(@NonNull Object result, @NonNull HashMap<String, Object>
                                    headers) {
                                JSONArray dynamicContentItems = (JSONArray) result;
                                ArrayList<ZPServiceIntegrationModel> integrationModels = new ArrayList<>();
                                for (int i = 0; i < dynamicContentItems.length(); i++) {
                                    try {
                                        integrationModels.add(new ZPServiceIntegrationModel
                                                (dynamicContentItems.getJSONObject(i)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        completionListener.onListFetched(null, new ZPException(e));
                                        return;
                                    }
                                }
                                // For example, a reply of [] yields a null list with ZPException
                                // code 100 instead of an empty success list.
                                if (integrationModels.isEmpty()) {
                                    completionListener.onListFetched(null, new ZPException(100,
                                            "List is Empty"));
                                    return;
                                }
                                completionListener.onListFetched(integrationModels, null);

                            }

                            @Override
                            public void onFailure(@NonNull ZPException apiException, @NonNull HashMap<String,
                                    Object> headers) {
                                completionListener.onListFetched(null, apiException);
                            }
                        });
    }

    /**
     * GETs the sequential zallezos for a code; the reply is an object whose "zipprs" array is
     * converted into models.
     */
    @Override
    public void getSequentialZallezo(Context context, String zallezoCode,
                                   final FetchZallezoCallback callback) {
        ZPHttpClientProvider.getHttpClient().get(context, ZPZipprsRoute.getSequntialZallezo + zallezoCode,
                new HashMap<String, Object>() {
                }, new
                        ZPRequestCompletedCallback() {
                            @Override
                            public void onSuccess(@NonNull Object result, @NonNull HashMap<String,
                                    Object> headers) {
                                JSONArray resultArray = null;
                                try {
                                    // A reply without a "zipprs" array is printed here, and
                                    // resultArray stays null when it reaches the converter.
                                    resultArray = ((JSONObject) result).getJSONArray("zipprs");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callback.onFetchCompleted(ZPZippprServerConverter.toZallezoModels(resultArray), null);
                            }

                            @Override
                            public void onFailure(@NonNull ZPException e, @NonNull HashMap<String,
                                    Object> headers) {
                                callback.onFetchCompleted(null, e);
                            }
                        });

    }

    /**
     * Reverse-geocodes a point through a separate client, optionally POSTing candidate addresses
     * in the body. On success the callback gets the reply's own coordinates and parsed address.
     */
    @Override
    public void getReverseGeoAddress(Context context, LatLng latlng, String addressesListJSONString, final ReverseGeoCallBack reverseGeoCallBack) {

        Map<String, Object> params = new HashMap<>();

        // A string that does not parse as a JSON array is printed, "addresses" is left out, and
        // the request is still sent.
        if (addressesListJSONString != null) {
            try {
                params.put("addresses", new JSONArray(addressesListJSONString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String url = DEBUG ? ZPZipprsRoute.addressFormatUrlDev : ZPZipprsRoute.addressFormatUrlProd;
        // A new client is built on every call and is not shared with the other methods.
        ZPHttpApiClientInterface httpApiClientInterface = new ZPHttpApiClientOkHttp(url);
        // The query string is built by concatenation; for example, (12.5, 77.25) gives
        // "/revgeo/google2zippr?latitude=12.5&longitude=77.25".
        httpApiClientInterface.post(context, ZPZipprsRoute.revGeoEndPoint + "latitude=" + latlng.latitude + "&longitude=" + latlng.longitude, params, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {

                JSONObject addressJSONObject = (JSONObject) object;
                // The address is parsed before the location is read, so it reaches the callback
                // even if reading the location fails.
                ZPAddress zippAddress = ZPAddressParserProvider.getDefaultParser().parse(addressJSONObject);

                JSONObject locationObject = null;
                LatLng tempLatLng = null;
                try {
                    locationObject = (JSONObject) addressJSONObject.get("location");
                    // Reading through toString and Double.valueOf accepts the coordinate either as
                    // a JSON number or as a numeric string.
                    double lat = Double.valueOf(locationObject.get("latitude").toString());
                    double lng = Double.valueOf(locationObject.get("longitude").toString());
                    Log.e(TAG, "onSuccess: " + lat + ", " + lng);
                    tempLatLng = new LatLng(lat, lng);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // When "location" could not be read, tempLatLng is still null here, and the
                // callback gets a null LatLng alongside the address and a null error.
                reverseGeoCallBack.onReverseGeoCompleted(tempLatLng, zippAddress, null);
            }

            @Override
            public void onFailure(@NonNull ZPException e, @NonNull HashMap<String, Object> headers) {
                // On failure the requested coordinates are passed back unchanged, with no address.
                reverseGeoCallBack.onReverseGeoCompleted(latlng, null, e);
            }
        });


    }
}
