/*
 * Adapts the generic ZPItemSelectionDialog to choosing a city. The constructor copies the list
 * into an array, builds the dialog with it and registers itself as proxy listener, then turns each
 * selected index back into a city name for OnCitySelectionListener. A cancelled selection is
 * passed on as onCitySelectionDismissed. createDefault fills the list from ZPConfig and adds
 * "Other" at the end.
 */
package com.Zallezo.Fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.Zallezo.Config.ZPConfig;

import java.util.List;

public class ZPCitySelectionDialog implements ZPItemSelectionDialog.OnItemSelected {
    private List<String> mCities;
    private OnCitySelectionListener mListener;
    private ZPItemSelectionDialog mItemSelectionDlg;

    public ZPCitySelectionDialog(List<String> cities, int selectedIdx, OnCitySelectionListener listener) {
        String[] arr = new String[cities.size()];
        cities.toArray(arr);
        mItemSelectionDlg = ZPItemSelectionDialog.newInstance("Select your city", arr, selectedIdx);
        mItemSelectionDlg.setProxyListener(this);
        mListener = listener;
        mCities = cities;
    }

    /**
     * Appends Other to the list returned by ZPConfig; a null city, Other or a city not in the list
     * all preselect index 0.
     */
    public static ZPCitySelectionDialog createDefault(String selectedCity, OnCitySelectionListener listener) {
        int selectedCityIdx = 0;
        List<String> cities = ZPConfig.getSharedInstance().getTopCityNames();
        cities.add("Other"); // add one more city to the list
        if (selectedCity != null && !selectedCity.equals("Other")) {
            int idx = cities.indexOf(selectedCity);
            selectedCityIdx = idx >= 0 ? idx :0;
        }

        return new ZPCitySelectionDialog(cities, selectedCityIdx, listener);
    }

    public DialogFragment show(FragmentManager fragmentManager, String tag) {
        mItemSelectionDlg.show(fragmentManager, tag);
        return mItemSelectionDlg;
    }

    @Override
    public void onItemSelected(DialogFragment fragment, int which) {
        // which indexes mCities directly, because the array shown was copied from this list in the
        // same order.
        mListener.onCitySelected(mCities.get(which));
    }

    @Override
    public void onItemSelectionDialogCancelled() {
        mListener.onCitySelectionDismissed();
    }

    public interface OnCitySelectionListener {
        void onCitySelected(String city);
        void onCitySelectionDismissed();
    }
}
