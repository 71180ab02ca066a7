/*
 * Adds a zallezo to, or removes one from, the user's "received" or "favorites" list on the server.
 * Each public method builds a one-entry map whose key names the list and whose value is a
 * JSONArray describing the zallezo. It then passes the map to addToSubcriptions or
 * removeFromSubscriptions. Those send it with the shared HTTP client's put to the matching route
 * and turn the outcome into one SubscriptionsUpdatedCallback call. The only state is the lazily
 * created shared instance.
 */
package com.Zallezo.Core.Server.User;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.HttpClient.ZPHttpClientProvider;
import com.Zallezo.Core.Server.HttpClient.ZPRequestCompletedCallback;
import com.Zallezo.Model.ZPZallezoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPSubscriptions {
    /**
     * Created on the first getSharedInstance call and reused for every later call.
     */
    private static ZPSubscriptions sInstance;

    /**
     * Both routes are sent with put; only the path separates adding from removing.
     */
    interface SubcriptionsRoute {
        String add = "/subscriptions/add";
        String remove = "/subscriptions/remove";
    }

    public static ZPSubscriptions getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPSubscriptions();
        }
        return sInstance;
    }

    /**
     * Unlike the other three methods, this one sends an object holding "zallezo_code" and "title"
     * rather than the bare code, giving a body like {"received":[{"zallezo_code":…,"title":…}]}.
     */
    public void addToReceived(Context context, ZPZallezoModel zpZallezoModel, final SubscriptionsUpdatedCallback callback) {
        JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        // The array keeps a reference to jsonObject, so fields put into it after this line still
        // appear in the array.
        jsonArray.put(jsonObject);
        try {
            jsonObject.put("zallezo_code", zpZallezoModel.getZallezoCode());
            jsonObject.put("title", zpZallezoModel.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Anonymous HashMap subclass filled by an instance initializer; jsonArray is final so the
        // initializer can capture it.
        final Map<String, Object> requestParams = new HashMap<String, Object>() {
            {
                put("received", jsonArray);
            }
        };

        addToSubcriptions(context, requestParams, callback);
    }

    /**
     * Sends a one-element array holding just the zallezo code under "favorites".
     */
    public void addToFavorites(Context context, final ZPZallezoModel zpZallezoModel, SubscriptionsUpdatedCallback callback) {
        // Sends only the code, for example {"favorites":["<code>"]}.
        final Map<String, Object> requestParams = new HashMap<String, Object>() {
            {
                put("favorites", new JSONArray(new ArrayList<String>() {
                    {
                        add(zpZallezoModel.getZallezoCode());
                    }
                }));
            }
        };
        addToSubcriptions(context, requestParams, callback);
    }

    /**
     * Removal identifies the entry by code alone, even though addToReceived also sent a title.
     */
    public void removeFromReceived(Context context, final ZPZallezoModel zpZallezoModel, SubscriptionsUpdatedCallback callback) {
        final Map<String, Object> requestParams = new HashMap<String, Object>() {
            {
                put("received", new JSONArray(new ArrayList<String>() {
                    {
                        add(zpZallezoModel.getZallezoCode());
                    }
                }));
            }
        };

        removeFromSubscriptions(context, requestParams, callback);
    }

    public void removeFromFavorites(Context context, final ZPZallezoModel zpZallezoModel, SubscriptionsUpdatedCallback callback) {
        final Map<String, Object> requestParams = new HashMap<String, Object>() {
            {
                put("favorites", new JSONArray(new ArrayList<String>() {
                    {
                        add(zpZallezoModel.getZallezoCode());
                    }
                }));
            }
        };
        removeFromSubscriptions(context, requestParams, callback);
    }

    @VisibleForTesting
    private void addToSubcriptions(Context context, Map<String, Object> requestParams, final SubscriptionsUpdatedCallback sSubscriptionsUpdatedCallback) {
        // The response body and responseInfo are ignored on both paths; the caller learns only
        // success or failure.
        ZPHttpClientProvider.getHttpClient().put(context, SubcriptionsRoute.add, requestParams, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object responseObject, @NonNull HashMap<String, Object> responseInfo) {
                // The callback may be null, and the request is sent anyway, so a caller can fire
                // and forget.
                if (sSubscriptionsUpdatedCallback != null)
                    sSubscriptionsUpdatedCallback.onSubscriptionsUpdated(null);
            }

            @Override
            public void onFailure(@NonNull ZPException error, @NonNull HashMap<String, Object> responseInfo) {
                if (sSubscriptionsUpdatedCallback != null) {
                    sSubscriptionsUpdatedCallback.onSubscriptionsUpdated(error);
                }
            }
        });
    }

    @VisibleForTesting
    private void removeFromSubscriptions(Context context, Map<String, Object> requestParams, final SubscriptionsUpdatedCallback sSubscriptionsUpdatedCallback) {
        // Same flow as addToSubcriptions, differing only in the remove route.
        ZPHttpClientProvider.getHttpClient().put(context, SubcriptionsRoute.remove, requestParams, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object responseObject, @NonNull HashMap<String, Object> responseInfo) {
                if (sSubscriptionsUpdatedCallback != null)
                    sSubscriptionsUpdatedCallback.onSubscriptionsUpdated(null);
            }

            @Override
            public void onFailure(@NonNull ZPException error, @NonNull HashMap<String, Object> responseInfo) {
                if (sSubscriptionsUpdatedCallback != null) {
                    sSubscriptionsUpdatedCallback.onSubscriptionsUpdated(error);
                }
            }
        });
    }

    /**
     * A null error means the server call succeeded; otherwise it carries the failure reported by
     * the HTTP client.
     */
    public interface SubscriptionsUpdatedCallback {
        void onSubscriptionsUpdated(ZPException error);
    }

}
