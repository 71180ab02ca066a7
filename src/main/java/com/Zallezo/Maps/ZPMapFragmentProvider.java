package com.Zallezo.Maps;

public class ZPMapFragmentProvider {
    /**
     * Get a map fragment for displaying on the UI. Currently
     * it returns the Mapbox implementation.
     *
     * @return An implementation of the Map protocol
     */
    public static ZPMapControllerInterface getMapFragment() {
        ZPMapControllerInterface mapControllerInterface = null;
        // Every call goes to ZPMapboxFragment.newInstance with a null argument; no other
        // implementation is chosen.
        mapControllerInterface = ZPMapboxFragment.newInstance(null);
        return mapControllerInterface;
    }
}
