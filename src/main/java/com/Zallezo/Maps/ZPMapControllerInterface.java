package com.Zallezo.Maps;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * Operations that ZPMapLogic drives on a concrete map. Implementations report map events back
 * through the listener given to setMapEventListener.
 */
public interface ZPMapControllerInterface {

    /**
     * Values accepted by setMapType. In edit mode ZPMapLogic passes ZPZallezoModel.getMapType()
     * through unchanged, so stored map types are expected to use these codes.
     */
    int MAP_TYPE_NORMAL = 1;
    int MAP_TYPE_SATELLITE = 2;
    int MAP_TYPE_HYBRID = 3;

    // Functions which are driven by MapLogic to interact with the map

    /**
     * Set the center of the map to latLng provided
     * @param latLng to which the map needs to be centered
     */
    void setCenter(LatLng latLng);

    /**
     * Provides the center of the current selected location.
     */
    LatLng getSelectedPosition();

    /**Method to set the zoom level for the current map.
     * @param zoomLevel Zoom level to be set.
     */
    void setZoom(float zoomLevel);

    /**
     * Get the current zoom level.
     */
    float getZoom();
    /**Method to change the map type of the map.
     * @param mapType Type of the map to be set. Could take one of the following values
     * case MAP_TYPE_NORMAL
     * case MAP_TYPE_SATELLITE
     * case MAP_TYPE_HYBRID
     */
    void setMapType(int mapType);

    /** Set whether the map should follow the user location.
     * @param followMe boolean to set if the map should follow user location.
     */
    void setFollowMe(boolean followMe);

    /**
     * This boolean is used to tell if the map follows user location.
     */
    boolean isFollowingMe();

    /**
     * Move the map to the current user location.
     */
    void moveToCurrentLocation();

    /**
     * Get additional extra information for the current map. This is used to store MapExtra information into ZPZallezoModel.
     */
    JSONObject getMapInfo();

    /**
     * Return name of the Map as a String, which can be stored in ZPZallezoModel
     */
    String getMapName();

    // Functions which are supported by mapLogic, but needs to be overriden as appropriate for the
    // map which is implemented.

    /**
     * Receive the updated current location updates and position the map appropriately based on mode
     */
    void updateCurrentLocationOverlay(Location location);

    /**
     * Utility method to get the pixel position from the LatLng
     */
    Point toPoint(LatLng latLng);

    /**
     * Utility method to get the LatLng position from the pixel
     */
    LatLng toPosition(Point point);

    /**
     * Utility method to show the message tooltip
     */
    void showAccuracyTooltip(LatLng position, String title, String message);


    /**
     * Utility method to dismiss the accuracy tooltip
     */
    void dismissAccuracyTooltip();

    /**
     * Utility method to set map event listener.
     */
    void setMapEventListener(ZPMapEventsListener mapEventListener);

    /**
     * Utility method which can activate the built in location updates.
     */
    void setUseBuiltInLocationUpdates(boolean useBuiltInLocationUpdates);
    /**
     * Utility method to see if we are using built in location updates.
     */
    boolean isUsingBuiltInLocationUpdates();

}
