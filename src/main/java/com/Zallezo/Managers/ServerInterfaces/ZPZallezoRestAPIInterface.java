package com.Zallezo.Managers.ServerInterfaces;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Contacts.ZPContactModel;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPNotificationModel;
import com.Zallezo.Pictures.ZPPictureModel;
import com.Zallezo.Pictures.ZPPictureUploadModel;
import com.Zallezo.Services.ZPFetchServiceIntegrationsList;
import com.Zallezo.ZallezoStore.ZPFetchZallezoStoreListItems;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All functions that are used for serving the purpose of interacting with zallezo REST API are defined in this file
 */
public interface ZPZallezoRestAPIInterface {

    //Zallezo

    // Fetching zallezo(s) from server
    interface FetchZallezoCallback {
        /**
         * Reports errors as ZPException, unlike ZPFetchZallezoCallback, which uses a plain
         * Exception.
         */
        void onFetchCompleted(List<ZPZallezoModel> zipprs, ZPException e);
    }

    interface FetchCampaignOffersInfoCallback {
        /**
         * Campaign offers arrive as a string-to-string map along with any ZPException.
         */
        void onCampaignOffersInfoFetched(HashMap<String, String> offers, ZPException e);
    }

    /**
     * Fetch multiple zipprs data from server for the specified zallezoUIDs
     *
     * @param context interface used to get the context on which the call being done.
     * @param zallezoUIDs UID(s) of the zallezo(s) to be fetched
     * @param callback Callback to be called after the execution of fetchZallezo request
     */
    void fetchZipprs(Context context, List<String> zallezoUIDs, FetchZallezoCallback callback);

    /**
     * Fetch a single zipprs data from server for the specified zallezoUID
     *
     * @param context The application context
     * @param zallezoUdid Udid of the zallezo to be fetched
     * @param email Email address of the user requesting fetchZallezo API
     * @param callback Callback to be called after the execution of fetchZallezo request
     */
    void fetchZallezo(Context context, String zallezoUdid, String email, FetchZallezoCallback callback);

    interface FetchNearbyZipprsCallback {
        /**
         * Receives the building zipprs near the location, or null with the ZPException on failure.
         */
        void onFetchNearbyBuildingsCompleted(List<ZPZallezoModel> buildings, ZPException exception);
    }

    /**
     * @param context The context which wants to get the fetchNearbyZallezo API call
     * @param location Location for which fetchNearbyZallezo API is to be called
     * @param distanceInMeters Distance in meters for which the fetchNearby zallezo is to be called.
     * @param number Number of zipprs needed to be fetched from the server for the specified location
     * @param callback Callback to be called in FetchNearbyZallezoCallback
     */
    void fetchNearbyBuildingZipprs(Context context, Location location, int distanceInMeters,
                                   int number, FetchNearbyZipprsCallback callback);

    void fetchCampaignOffersInfo(Context context, @Nullable String vendorCode, FetchCampaignOffersInfoCallback callback);

    /**
     * Results arrive through the same FetchZallezoCallback as fetchZallezo, as a list even for one
     * udid.
     */
    void getSequentialZallezo(Context context, String udid, FetchZallezoCallback callback);

    /**
     * Interface defined for creating a zallezo.
     */

    interface CreateZallezoCallback {
        /**
         * Receives the zallezo model after creation and any ZPException.
         */
        void onZallezoCreated(ZPZallezoModel zallezoModel, ZPException exception);
    }

    /**
     * Create a new Zallezo using the model supplied.
     * @param context Application context
     * @param zallezoModel Model class containing all the parameters of the zallezo
     * @param zallezoCallback Callback to be fired after the zallezo creation is done.
     */
    void createZallezo(Context context, ZPZallezoModel zallezoModel, CreateZallezoCallback zallezoCallback);


    // Syncing zipprs with the server
    interface UpdateZallezoCallback {
        /**
         * Receives the zallezo model after the update and any ZPException.
         */
        void onZallezoUpdated(ZPZallezoModel zallezoModel, ZPException exception);
    }

    /**
     * Interface to be used while deleting a zallezo.
     */
    interface DeleteZallezoCallback {
        /**
         * Only an exception is reported; deletion hands back no model.
         */
        void onZallezoDeleted(ZPException exception);
    }

    /**
     * delete the supplied zallezo from server.
     *
     * @param context Application context
     * @param zallezoModel Zallezo to be deleted
     * @param zallezoCallback Callback to be fired after the zallezo deletion request to server
     */
    void deleteZallezo(Context context, ZPZallezoModel zallezoModel, DeleteZallezoCallback zallezoCallback );

    /**
     * Update the supplied zallezo.
     * @param context Application context
     * @param zallezoModel Model class containing all the parameters of the zallezo
     * @param zallezoCallback Callback to be fired after the zallezo update is done.
     */
    void updateZallezo(Context context, ZPZallezoModel zallezoModel, UpdateZallezoCallback zallezoCallback);

    // Dynamic content

    /**
     * @param context Application context.
     * @param requestLocation Location for which the dynamic content is fetched.
     * @param dynamicContentCallback Callback to be fired after the dynamic content is fetched.
     */
    void fetchDynamicContent(Context context, LatLng requestLocation,
                             ZPFetchServiceIntegrationsList dynamicContentCallback);


    //Picture
    interface PictureUploadCallback {
        /**
         * Receives the picture model produced by the upload and any ZPException.
         */
        void onPictureUploaded(ZPPictureModel pictureModel, ZPException exception);
    }

    /**
     * @param context Application context.
     * @param pictureModel picture model to be processed.
     * @param pictureUploadcallback Callback to be called after upload is complete
     */
    void uploadPicture(Context context, ZPPictureUploadModel pictureModel, PictureUploadCallback pictureUploadcallback);

    /**
     * Takes the same upload model and callback type as uploadPicture.
     */
    void replacePicture(Context context, ZPPictureUploadModel pictureModel, PictureUploadCallback pictureUploadcallback);

    /**
     * Syncing the local config with server
     *
     * @param context The context from which the syncConfig request came in
     * @param syncCompletionListener Sync completion listener.
     */
    void syncConfig(Context context, ConfigSyncCompletionListener syncCompletionListener);

    interface ConfigSyncCompletionListener {
        /**
         * configData is an untyped Object, so receivers must cast it; isSyncSuccessful tells
         * whether the sync went through.
         */
        void onConfigSynced(Object configData, boolean isSyncSuccessful);
    }

    // Address
    interface ReverseGeoCallBack {
        /**
         * Passes the requested latLng back with the resolved address, so a result can be matched
         * to its request.
         */
        void onReverseGeoCompleted(LatLng latLng, ZPAddress address, ZPException exception);
    }
    /**
     * To get the information about the address corresponding to the provided lat long.
     * @param searchToken Token that represents this search.
     */
    void getReverseGeoAddress(Context context, LatLng latLng, String searchToken, ReverseGeoCallBack callBack);

    // Contacts

    interface ContactsServerUpdateListener {
        void onShareContactsCompleted(ZPException exception);
    }
    /**
     * Client server request to share contacts
     *
     * @param context Application context
     * @param zippNumber ZIPP number to which share contacts request needs to be sent
     * @param zippName ZIPP name to be sent in the share contacts request
     */
    void shareZallezo(Context context, String zippNumber, String zippName,
                    List<ZPContactModel> contacts, ContactsServerUpdateListener contactsServerUpdateListener);

    // Service Integrations

    /**
     * @param context Application context.
     * @param zallezoModel Zallezo for which the service integrations are fetched.
     * @param serviceIntegrationsListCallback Callback to be fired with the service integrations list.
     */
    void fetchServiceIntegrationsList(Context context, ZPZallezoModel zallezoModel, ZPFetchServiceIntegrationsList serviceIntegrationsListCallback);

    // Fetch ZallezoStore list.
    /**
     * @param context Application context.
     * @param fetchZallezoStoreListItems ZPFetchZallezoStoreListItems Call back to be implemented.
     */
    void fetchZallezoStoreItemsList(Context context, ZPFetchZallezoStoreListItems fetchZallezoStoreListItems);

    //Notifications

    interface FetchNotificationsCallback {
        /**
         * The response is an untyped Object that callers must cast themselves.
         */
        void onFetchCompleted(Object response, ZPException exception);
    }

    // Update notifications status at the server to know the current status of the notification.

    interface UpdateNotificationCallback {
        /**
         * Receives the notification model whose status was updated and any ZPException.
         */
        void onNotificationUpdated(ZPNotificationModel notificationModel, ZPException exception);
    }

    /**
     * The request window is given both as a day count and as a date; the callback receives the
     * untyped response.
     */
    void fetchNotificationsAfterParticularDate(Context context, int nDaysBack, Date notificationsFetchDate, FetchNotificationsCallback fetchAllNotificationsCallback);

    /**
     * Marks the given notification as acted on at the server.
     */
    void updateNotificationStatusAsActedToServer(final Context context, ZPNotificationModel notificationModel, UpdateNotificationCallback updateNotificationCallback);

    // Validate zallezo
    interface ValidateZallezoCallback {
        /**
         * ZPMapLogic hands all three values straight to its output without inspecting them.
         */
        void onZallezoValidated(ZPZallezoModel updatedZallezo, String filteredReason, ZPException exception);
    }

    /** Validates the supplied zallezo with the server.
     * @param context Application context
     * @param zallezoModel ZallezoModel need to be validated.
     * @param zallezoValidateCallback Callback provided
     */

    void validateZallezo(Context context, ZPZallezoModel zallezoModel, ValidateZallezoCallback zallezoValidateCallback);

}
