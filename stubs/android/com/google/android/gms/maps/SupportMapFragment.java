// Stand-in for Google Maps' SupportMapFragment (the Play services app can't run here): a
// support-library Fragment whose view is a stand-in MapView (no tiles; see MapView for its view
// tree).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView mMapView;
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        for (OnMapReadyCallback callback : mWaiting) {
            mMapView.getMapAsync(callback);
        }
        mWaiting.clear();
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
    }

    /**
     * Calls back onMapReady (posted, on the main thread) once the fragment's view exists; the
     * same map for each call while the view lives.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            mMapView.getMapAsync(callback);
        } else {
            mWaiting.add(callback);
        }
    }
}
