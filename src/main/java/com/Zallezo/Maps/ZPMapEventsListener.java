package com.Zallezo.Maps;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

// Updates MapLogic about events happening in the map
public interface ZPMapEventsListener {

    /**
     * Called after the map is created.
     *
     * @param context The application context
     * @param mapController MapController containing the current mapInfo
     */
    void onMapCreated(Context context, ZPMapControllerInterface mapController);

    /**
     * Called when the user clicks on the current location
     *
     * @param context   The application context
     * @param mapController MapController containing the current mapInfo
     */
    void onCurrentLocationClicked(Context context, ZPMapControllerInterface mapController);


    /**
     * Called when the user moves the map and the selected location changes
     *
     * @param context        The application context
     * @param mapController      MapController containing the current mapInfo
     * @param selectedLatLng The currently selected lat lng
     */
    void onLocationSelectionChanged(Context context, ZPMapControllerInterface mapController, LatLng selectedLatLng);

    /**
     * Called when user interacts with the map. This allows for the
     * protocol implementer to stop following the current location.
     *
     * @param context The application context
     * @param mapController MapController containing the current mapInfo
     */
    void onUserInteracted(Context context, ZPMapControllerInterface mapController);

}
