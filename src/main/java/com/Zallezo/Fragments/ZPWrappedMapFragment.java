/*
 * Wraps the map fragment's view in a ZPTouchableWrapper so the hosting activity receives every
 * touch on the map. onCreateView returns the wrapper, while getView returns the inner map view.
 */
package com.Zallezo.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class ZPWrappedMapFragment extends SupportMapFragment {
    public ZPTouchableWrapper mTouchView;
    public View mOriginalContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        // Built from getActivity(), so the host activity must implement ZPUserInteractionListner
        // or this throws.
        mTouchView = new ZPTouchableWrapper(getActivity());

        mTouchView.addView(mOriginalContentView);
        return mTouchView;
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }
}
