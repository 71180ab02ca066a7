/*
 * Drives the map screen while a zallezo is created (mode 1) or edited (mode 2), and fills in one
 * shared ZPZallezoModel as the user works. Map events come in through the ZPMapEventsListener
 * methods and location fixes through the location manager callbacks. Each event updates the model,
 * the controller given to setMapController, and the MapLogicOutput. setMapController must be
 * called before any method that uses mMapController, and onMapCreated must run before methods that
 * use mLocationManager without a null check. A confirmed map selection opens address entry.
 * onAddressConfirmed and createOrUpdateZallezo then send the model to the REST API and report back
 * through the output.
 */
package com.Zallezo.Maps;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPGeocoderProvider;
import com.Zallezo.Address.ZPGeocoderResult;
import com.Zallezo.Address.ZPReverseGeocodeCompletionListener;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPLocationManager;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Places.ZPPlacesAutoComplete;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Connects the map controller with location updates, geocoding and the Zallezo REST API
 * while creating or editing a Zallezo.
 */

public class ZPMapLogic implements ZPLocationManager.LocationManagerCallbacks, ZPLocationManager.LocationServiceStatusCallback,
        ZPMapEventsListener, ZPMapLogicInterface {

    // Constants
    private static final String TAG = ZPMapLogic.class.getSimpleName();

    /**
     * Gives the reverse geocoding callback its tag for debug logging.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Read once when the class loads, so debug logging stays fixed for the life of the process.
     */
    private static final boolean DEBUG = ZPApplication.isDebugMode();
    // Data
    private ZPZallezoModel mZallezoModel;
    /**
     * Holds autocomplete predictions: geocode fills it, and onPredictionItemClicked looks up the
     * chosen text in it.
     */
    private ZPPlacesAutoComplete mPlacesPredictions;
    /**
     * Set from the chosen prediction and passed only to the next reverse geocode request, then
     * cleared.
     */
    private String mCurrentSearchToken;
    /**
     * Holds the matched address field from the same prediction and is cleared at the same point as
     * the search token.
     */
    private String mCurrentMatchedAddressField;
    private MapLogicOutput mOutput;
    /**
     * Becomes true once the user touches the map or picks a prediction, and is never reset. In
     * edit mode it gates reverse geocoding; after a successful create it is recorded as YES or NO.
     */
    private boolean mTransactionIsMapPosChanged = false;
    /**
     * Holds the last position sent to reverse geocoding. It serves as the base for the minimum
     * distance check and identifies stale geocoder results.
     */
    private LatLng mPreviousLatLng;
    /**
     * 1 means create and 2 means edit; the constructor rejects any other value.
     */
    private final int mMode;
    /**
     * Holds the latest fix. onGpsStatusChanged treats null as "no fix received yet".
     */
    private Location mCurrentLocation;
    /**
     * Makes the accuracy warning appear at most once; after that, confirming proceeds even with a
     * poor fix.
     */
    private boolean isLocationAccuracyWarningShown;

    /**
     * Accepts a fix whose accuracy radius is at most the configured desired accuracy, and rejects
     * null. For example, with a desired accuracy of 20, a 15 m fix passes and a 25 m fix fails. A
     * Location with no accuracy reports 0 and passes.
     */
    private boolean isBetterLocation(Location newLocation) {
        if (newLocation == null) {
            return false;
        }
        return !(newLocation.getAccuracy() > ZPConfig.getSharedInstance().getDesiredAccuracy());
    }

    // Private Class Members
    private ZPGeocoderResult mLastGeocodedResult;
    /**
     * Created lazily in onMapCreated, so it is null until the map exists.
     */
    private ZPLocationManager mLocationManager;
    private ZPMapControllerInterface mMapController;

    /**
     * Keeps the model by reference and changes it in place from then on. mOutput is assigned
     * before the mode check, and a mode outside 1..2 throws.
     */
    public ZPMapLogic(int mode, ZPZallezoModel zallezoModel, MapLogicOutput output) {
        mOutput = output;
        // 1 is the create mode, 2 is the edit mode
        if (mode < 1 || mode > 2) {
            throw new IllegalArgumentException("Invalid mode. Should only use CREATE_MODE or EDIT_MODE");
        }
        mMode = mode;
        mZallezoModel = zallezoModel;
        mPlacesPredictions = new ZPPlacesAutoComplete();
    }

    /**
     * The null guard covers calls that arrive before onMapCreated has created the manager.
     */
    @Override
    public void onStart(Context context) {
        if (mLocationManager != null) {
            mLocationManager.startUpdates();
        }
    }

    @Override
    public void onStop(Context context) {
        if (mLocationManager != null) {
            mLocationManager.stopUpdates();
        }
    }

    /**
     * Shows at most one dialog, checked in priority order: location services off (2), no network
     * (1), GPS provider off (4), then Wi-Fi off (3). The mLocationManager null check is needed
     * because isAGpsEnabled dereferences it.
     */
    @Override
    public void onResume(Context context) {
        if (!ZPDeviceInfo.isLocationServicesEnabled(context)) {
            mOutput.showServiceUnavailableDialog(2);
        } else if (!ZPDeviceInfo.isConnectedToNetwork(context)) {
            mOutput.showServiceUnavailableDialog(1);
        } else if (ZPDeviceInfo.isLocationServicesEnabled(context) && mLocationManager != null && !isAGpsEnabled()) {
            // Help is needed when GPS location provider is disabled (assisted by network location)
            mOutput.showServiceUnavailableDialog(4);
        } else if (!ZPDeviceInfo.isWifiEnabled(ZPApplication.getContext())) {
            mOutput.showServiceUnavailableDialog(3);
        }
    }

    /**
     * Connection suspensions and failures are ignored here.
     */
    @Override
    public void onConnectionSuspended(Context context, Exception ex) {
    }

    @Override
    public void onConnectionFailed(Context context, ConnectionResult result) {
    }

    /********************************
     * ZPMapProtocol Implementation *
     ********************************/

    @Override
    public void setMapController(ZPMapControllerInterface mapController) {
        // Must be set before onMapCreated in edit mode, and before any selection, prediction or
        // location update reaches this class.
        mMapController = mapController;
    }

    @Override
    public void onUserInteracted(Context context, ZPMapControllerInterface mapController) {
        // Set a flag that we have interacted with map. this flag will be used later to decide whether to send transaction or not
        mTransactionIsMapPosChanged = true;

        // Any touch hides the accuracy tooltip and turns off follow mode, so later location fixes
        // stop recentering the map.
        mapController.dismissAccuracyTooltip();
        if (mapController.isFollowingMe()) {
            mapController.setFollowMe(false);
        }
    }

    /**
     * Stores the new center on the model, clears the old address and starts a reverse geocode. The
     * resulting address text, or a "tap to complete" prompt, is shown through mOutput.
     */
    @Override
    public void onLocationSelectionChanged(Context context, ZPMapControllerInterface mapController, LatLng centerLatLng) {
        if (DEBUG) {
            Log.d(TAG, "onLocationSelectionChanged()");
        }
        // This keeps camera moves not caused by the user from overwriting the stored location and
        // address.
        if (mMode == 2 && mTransactionIsMapPosChanged == false) {     // If position is not changed while editing than do nothing and return
            return;
        }
        // The passed-in position is replaced by the controller's selected position.
        centerLatLng = mapController.getSelectedPosition();
        // Skips moves shorter than the configured minimum. The first call always passes because
        // mPreviousLatLng starts null.
        if (!canReverseGeocode(centerLatLng, mPreviousLatLng)) {
            return;
        }
        // Updated only when a request is actually sent, so the distance check compares against the
        // last geocoded point, not every camera move.
        mPreviousLatLng = centerLatLng;
        final LatLng requestedLatLng = centerLatLng;
        mZallezoModel.setLocation(centerLatLng);
        // The address is cleared so the model never pairs the new location with the old address
        // while the lookup is pending.
        mZallezoModel.setAddress(null, "ZPMapLogic>>onLocationSelectionChanged : null");

        Log.e(TAG, "onLocationSelectionChanged: mCurrentSearchToken : " + mCurrentSearchToken);
        Log.e(TAG, "onLocationSelectionChanged: mCurrentMatchedAddressField : " + mCurrentMatchedAddressField);
        ZPGeocoderProvider.getDefaultReverseGeocoder()
                .reverseGeocode(centerLatLng, mCurrentSearchToken, mCurrentMatchedAddressField, new ZPReverseGeocodeCompletionListener() {


                    @Override
                    public void onReverseGeocodingCompleted(LatLng position, ZPAddress address, Exception exception) {
                        // A result for a position other than the latest requested one is ignored.
                        if (!requestedLatLng.equals(mPreviousLatLng)) {
                            return;
                        }
                        // The geocoder's result, even null, replaces the address; the branches
                        // below only decide what text to show.
                        mZallezoModel.setAddress(address, "ZPMapLogic>>onLocationSelectionChanged : null");
                        if (address == null) {
                            if (DEBUG) {
                                Log.d(getTag(), "address null " + exception.getMessage());
                            }
                            mOutput.setFormattedAddress(ZPApplication.getContext().getString(R.string.msg_tap_to_complete_address));
                        } else {
                            if (DEBUG) {
                                Log.d(getTag(), "address : " + address.toJSONObject().toString());
                            }
                            // An empty address JSON, an empty formatted address, or any exception
                            // while reading them all fall back to the same prompt.
                            try {
                                if (address.toJSONObject().length() == 0) {
                                    mOutput.setFormattedAddress(ZPApplication.getContext().getString(R.string.msg_tap_to_complete_address));
                                } else {
                                    String formattedAddress = address.getFormattedAddress();
                                    if (TextUtils.isEmpty(formattedAddress)) {
                                        mOutput.setFormattedAddress(ZPApplication.getContext().getString(R.string.msg_tap_to_complete_address));
                                    } else {

                                        mOutput.setFormattedAddress(formattedAddress);
                                    }
                                }
                            } catch (Exception e) {
                                mOutput.setFormattedAddress(ZPApplication.getContext().getString(R.string.msg_tap_to_complete_address));
                            }
                        }
                    }
                }, 2);

        // The token and matched field are cleared right after being handed to this request, so a
        // later plain drag geocodes without them.
        mOutput.willStartReverseGeocoding();
        // reset the search tokens after callback
        mCurrentSearchToken = null;
        mCurrentMatchedAddressField = null;

    }

    /**
     * Uses Location.distanceTo for the distance in metres, which must strictly exceed the
     * configured minimum. For example, with a 10 m minimum, a 12 m move passes and exactly 10 m
     * does not.
     */
    private boolean canReverseGeocode(LatLng newPosition, LatLng oldPosition) {
        if (oldPosition == null) {
            return true;
        } else {
            // The provider string only labels these temporary Location objects used for measuring.
            Location from = new Location("gps");
            Location to = new Location("gps");

            from.setLatitude(oldPosition.latitude);
            from.setLongitude(oldPosition.longitude);
            to.setLatitude(newPosition.latitude);
            to.setLongitude(newPosition.longitude);

            float distance = from.distanceTo(to);
            return distance > ZPConfig.getSharedInstance().getMinimumRevGeocodingDistance();

        }
    }

    @Override
    public void onMapCreated(Context context, ZPMapControllerInterface mapController) {
        // The manager is built once; later calls reuse it and just restart updates.
        if (mLocationManager == null) {
            mLocationManager = ZPLocationManager.newInstance(context, this);
            mLocationManager.setLocationServiceStatusCallback(this);
        }
        mLocationManager.startUpdates();

        // Edit mode restores the stored zallezo's position, zoom and map type, and turns off follow
        // mode so location updates don't move the view.
        if (mMode == 2) {
            mMapController.setFollowMe(false);
            mMapController.setCenter(mZallezoModel.getLocation());
            mMapController.setZoom(mZallezoModel.getZoom());
            mMapController.setMapType(mZallezoModel.getMapType());
        }
    }

    @Override
    public void onCurrentLocationClicked(Context context, ZPMapControllerInterface mapController) {
        // Counts as a user interaction, so follow mode turns off and the map is centred on the fix
        // only once.
        onUserInteracted(context, mapController);
        // Does nothing until the manager has a last known fix.
        if (mLocationManager != null && mLocationManager.getLastKnownLocation() != null) {
            mapController.setZoom(DEFAULT_ZOOM_LEVEL);
            handleCurrentLocation(mLocationManager.getLastKnownLocation());
        }
    }

    /**
     * Map zoom used when jumping to the current location.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 19;

    /**
     * Accuracy is checked only in follow mode, where the center is the device fix. A precise fix
     * continues at once. Otherwise the first confirm shows a warning whose negative button
     * continues, and any later confirm continues without asking.
     */
    @Override
    public void onMapSelectionConfirmed(Context context) {
        if (mMapController.isFollowingMe()) {
            if (isBetterLocation(mLocationManager.getLastKnownLocation())) {
                continueWithMapSelection();
            } else if (isLocationAccuracyWarningShown) {
                continueWithMapSelection();
            } else {
                mOutput.showLocationAccuracyWarning("The captured location may not be precise. Please move the map and refine your location.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    continueWithMapSelection();
                                }
                            }
                        });
                // Marked as shown right away, whichever button the user then presses.
                isLocationAccuracyWarningShown = true;
            }
        } else {
            continueWithMapSelection();
        }
    }

    /**
     * Copies the controller's map info and name into the model, opens address entry and stops
     * updates; onAddressEntryDismissed restarts them.
     */
    private void continueWithMapSelection() {
        mZallezoModel.setMapInfo(mMapController.getMapInfo());
        mZallezoModel.setMapSrc(mMapController.getMapName());
        mOutput.showAddressEntry(mZallezoModel.getTitle(), mZallezoModel.getAddress());
        mLocationManager.stopUpdates();
    }

    @Override
    public void onAddressConfirmed(final Context context, String zallezoTitle, ZPAddress address) {
        mZallezoModel.setTitle(zallezoTitle);
        mZallezoModel.setAddress(address, "ZPMapLogic>>onAddressConfirmed");

        // Requires a non-null address, since its country code is read here.
        mZallezoModel.setCountrycode(address.getCountryCode());
        mZallezoModel.setType(2);
        // When the output asks for creation, the server validates the model and its filtered
        // result goes to the output. Otherwise the model is handed back unchanged.
        if (mOutput.shouldCreateZallezo()) {
            mOutput.willValidateZallezo();

            ZPZallezoRestAPIProvider.getSharedInstance().validateZallezo(context, mZallezoModel, new ZPZallezoRestAPIInterface.ValidateZallezoCallback() {
                @Override
                public void onZallezoValidated(ZPZallezoModel filteredZallezo, String filteredReason, ZPException exception) {
                    mOutput.didValidateZallezo(filteredZallezo, filteredReason, exception);
                }
            });

        } else {
            mOutput.didCollectZallezoCreationInfo(mZallezoModel);
        }
    }

    /**
     * Both branches send the held mZallezoModel to the server.
     */
    @Override
    public void createOrUpdateZallezo(final Context context, ZPZallezoModel zallezoModel) {
        if (mMode == 1) {
            mOutput.willCreateZallezo();
            ZPZallezoRestAPIProvider.getSharedInstance().createZallezo(context, mZallezoModel, new ZPZallezoRestAPIInterface.CreateZallezoCallback() {
                @Override
                public void onZallezoCreated(ZPZallezoModel zallezoModel, ZPException exception) {
                    if (exception == null) {
                        ZPTransactions.getSharedInstance().handleAction(zallezoModel, 402,
                                null, context);
                        // On success, records action 402 with the created model, then 405 with
                        // whether the user moved the map. On failure, records 403 with the
                        // exception text.
                        ZPTransactions.getSharedInstance().handleAction(null, 405, mTransactionIsMapPosChanged ? "YES" : "NO", context);
                    } else {
                        ZPTransactions.getSharedInstance().handleAction(zallezoModel, 403,
                                exception.toString(), context);
                    }
                    mOutput.didCreateZallezo(zallezoModel, exception);
                }
            });
        } else {
            mOutput.willUpdateZallezo();
            ZPZallezoRestAPIProvider.getSharedInstance().updateZallezo(context, mZallezoModel, new ZPZallezoRestAPIInterface.UpdateZallezoCallback() {
                @Override
                public void onZallezoUpdated(ZPZallezoModel zallezoModel, ZPException exception) {
                    mLocationManager.stopUpdates();
                    // Passes the locally held model to the output rather than the one the callback
                    // received.
                    mOutput.didUpdateZallezo(mZallezoModel, exception);
                }
            });
        }
    }

    /**
     * Selection dismissal stops updates, and onAddressEntryDismissed starts them again when the
     * user returns to the map.
     */
    @Override
    public void onMapSelectionDismissed(Context context) {
        mLocationManager.stopUpdates();
    }

    @Override
    public void onAddressEntryDismissed(Context context) {
        mLocationManager.startUpdates();
    }

    /**
     * Predictions are biased around the current selected position. Nothing is fetched without a
     * controller, and failed fetches are dropped.
     */
    @Override
    public void geocode(String text) {
        if (mMapController != null) {
            mPlacesPredictions.fetchPredictions(mMapController.getSelectedPosition(), text, new ZPPlacesAutoComplete.OnAutoCompleteResultsCallback() {
                @Override
                public void onAutoCompleteResults(String text, List<ZPGeocoderResult> predictions, Exception exception) {
                    if (exception == null) {
                        if (mOutput != null) {
                            mOutput.didFetchGeoSearchResults(text, predictions);
                        }
                    }
                }
            });
        }


    }

    @Override
    public void onPredictionItemClicked(String text) {
        if (mMode == 2 && mTransactionIsMapPosChanged == false) {
            mTransactionIsMapPosChanged = true;
        }
        onUserInteracted(ZPApplication.getContext(), mMapController);
        ZPGeocoderResult result = mPlacesPredictions.getPredictionData(text);
        // Empty text reuses the previously picked result, so the map can return to the last
        // searched place.
        if (TextUtils.isEmpty(text)) {
            result = mLastGeocodedResult;
        }
        mLastGeocodedResult = result;
        mMapController.setFollowMe(false);
        if (result != null) {
            double geocoderZoom = result.getZoomLevel();
            // Stored for the next onLocationSelectionChanged, which sends them once and clears
            // them.
            mCurrentSearchToken = result.getSearchToken();
            mCurrentMatchedAddressField = result.getMatchedAddressField();
            mMapController.setCenter(result.getLocation());
            // For example, a geocoder zoom of 0.5 gives 0.5 * 8 + 11 = 15, and 1.0 gives 19.
            mMapController.setZoom((float) (geocoderZoom * 8.0) + 11.0F);    // linear transformation from the geocoder zoom level to the map zoom level
        }

    }

    /**
     * Returns the live model that this class keeps changing.
     */
    @Override
    public ZPZallezoModel getZallezoModel() {
        return mZallezoModel;
    }

    /********************************************
     * ZPCurrentLocationProtocol Implementation *
     ********************************************/
    @Override
    public void onCurrentLocationUpdated(Context context, Location currentLocation) {
        // Always stores the fix; the map moves only in follow mode.
        this.mCurrentLocation = currentLocation;
        if (mMapController.isFollowingMe()) {
            handleCurrentLocation(currentLocation);
        }
    }

    private void handleCurrentLocation(Location currentLocation) {
        LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        mMapController.setCenter(location);
        mMapController.updateCurrentLocationOverlay(currentLocation);
        // The accuracy is rounded to whole metres, so 12.6 shows as "Accurate to 13m".
        mMapController.showAccuracyTooltip(location, "You are here", String.format(ZPConstants.DEFAULT_LOCALE, "Accurate to %.0fm", currentLocation.getAccuracy()));
    }

    private LatLng toLatLng(Location location) {
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        return point;
    }

    /***********************************************
     * LocationServiceStatusCallback Implementation
     * *********************************************/

    @Override
    public void onGpsStatusChanged(int status) {
        // Status 1 reports services available. Status 2 reports them unavailable only if no fix
        // has arrived yet. Other values are ignored.
        if (status == 1) {
            mOutput.onLocationServicesStatusChanged(true);
        } else if (status == 2) {
            if (mCurrentLocation == null) {
                mOutput.onLocationServicesStatusChanged(false);
            }

        }
    }

    /**
     * Dereferences mLocationManager, so it is valid only after onMapCreated.
     */
    @Override
    public boolean isAGpsEnabled() {
        return mLocationManager.isAGPSEnabled();
    }

    public boolean isGpsEnabled() {
        return mLocationManager.isGPSEnabled();
    }

    /**
     * Returns the last prediction picked, or null if none has been.
     */
    @Override
    public ZPGeocoderResult getLastGeocodedResult() {
        return mLastGeocodedResult;
    }

}
