/*
 * Shows one location on an embedded map at a given zoom. newInstance stores the location as a JSON
 * string, along with the zoom, in the arguments, and onCreate parses them with Gson. onCreateView
 * creates the MapView and requests the map asynchronously; once it arrives, setUpMap moves the
 * camera to the location. The fragment forwards resume, pause and view destruction to the MapView,
 * and onDestroyView clears both map references so later calls find null.
 */
package com.Zallezo.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ZPDetailMapFragment extends Fragment
{

	MapView mapView;
	/**
	 * Null until onMapReady fires, and null again after onDestroyView; setUpMap checks it before
	 * use.
	 */
	private GoogleMap small_mapview;
	
    public static final String MODEL_PARAM = "model_param";
    public static final String MODEL_ZOOM = "model_zoom";
    /**
     * Becomes 0 when the arguments lack a zoom entry, since getFloat returns 0 for a missing key.
     */
    private float zoom;
    private LatLng location;

    
    /**
     * 
     * @param param the location as a JSON encoded {@link LatLng}
     * @param zoom the camera zoom level
     * @return a new instance of {@link ZPDetailMapFragment}
     * & initialises it properly
     */
    public static ZPDetailMapFragment newInstance(String param, float zoom)
    {
    	ZPDetailMapFragment theMapFrag = new ZPDetailMapFragment();
        Bundle args = new Bundle();
        args.putString(MODEL_PARAM, param);
        args.putFloat(MODEL_ZOOM, zoom);
        theMapFrag.setArguments(args);
        
        return theMapFrag;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    if (getArguments() != null)
	    {
	        String stringModelLatLngParam = getArguments().getString(MODEL_PARAM);
	        Gson gson = new Gson();
	        // The TypeToken gives Gson the LatLng target type; setUpMap reads this field, so
	        // arguments with a location have to be supplied.
	        this.location = gson.fromJson(stringModelLatLngParam, new TypeToken<LatLng>() {}.getType());
	        this.zoom = getArguments().getFloat(MODEL_ZOOM);
	    }
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View theRootView = inflater.inflate(R.layout.fragment_zpdetail_map, container, false);
		
		//Get mapview from the layout
		mapView = (MapView) theRootView.findViewById(R.id.mapView);
		
		//required to properly support the life cycle of the map
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		
		//make sure Google play services are available
    	try
		{
          // A failure here is only printed, and the map request below still runs.
          MapsInitializer.initialize(getActivity().getApplicationContext());
		}
		catch (Exception e)
		{
          e.printStackTrace();
		}

		mapView.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				ZPDetailMapFragment.this.small_mapview = googleMap;
				// Enabling the my-location layer without the location permission throws a
				// SecurityException, hence the check.
				if (ZPUtils.isLocationPermitted(ZPApplication.getContext())) ZPDetailMapFragment.this.small_mapview.setMyLocationEnabled(true);
				ZPDetailMapFragment.this.small_mapview.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    		// Runs only after the map reference is stored, so the null check in setUpMap
	    		// passes on this path.
	    		setUpMap();				
			}
		});
	
    	
		return theRootView;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	public void onPause()
	{
		// The MapView is paused before the fragment's own pause, and destroyed before
		// super.onDestroyView.
		if (mapView != null)
			mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		if (mapView != null)
			mapView.onDestroy();
		// Once these are null, onResume and onPause skip the MapView.
		mapView = null;
		small_mapview = null;
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	
	
    void setUpMap()
    {
    	if(small_mapview != null)
    	{
    		//set all gesture controls here
    		small_mapview.getUiSettings().setZoomControlsEnabled(false);

    		
    		// The camera is placed at the stored coordinates and zoom with moveCamera, which jumps
    		// there without animation.
    		LatLng theLatLng = new LatLng(this.location.latitude, this.location.longitude);
    		CameraPosition cameraPosition = new CameraPosition.Builder().target(theLatLng).zoom(this.zoom).build();

        	//show the my-location button and move the camera to the location
       		if (ZPUtils.isLocationPermitted(ZPApplication.getContext())) this.small_mapview.setMyLocationEnabled(true);
    		this.small_mapview.getUiSettings().setMyLocationButtonEnabled(true);
    		this.small_mapview.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    		this.small_mapview.setMapType(GoogleMap.MAP_TYPE_NORMAL);    		
    	} 
    	else
    	{
    		// Reached when setUpMap is called before a map has arrived or after onDestroyView has
    		// cleared it.
    		Toast.makeText(getActivity(), "Sorry! unable to create maps",Toast.LENGTH_SHORT).show();
    	}
  }
}
