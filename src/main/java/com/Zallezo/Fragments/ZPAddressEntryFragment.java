/*
 * Shows a postal address split into fields the user may change (house, unit, building, road,
 * landmark, title) and fields taken from the stored address (sublocality through country). The
 * stored fields are folded into a read-only summary until the edit button reveals them. The
 * static, insertion-ordered sUneditableAddressMap drives showAddress, onEditButtonClicked and
 * getFilledAddress, and its order decides which values share a summary line.
 * mUneditableAddressArray doubles as a mode flag: it is a list while the summary shows and null
 * once editing starts. getFilledAddress rebuilds the JSON from the screen; onSaveInstanceState and
 * onDestroyView keep that result in mAddress, and onViewStateRestored replays showAddress and,
 * when needed, edit mode.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ZPAddressEntryFragment extends Fragment {

    private static final String TAG = ZPAddressEntryFragment.class.getSimpleName();
    private static final boolean DEBUG = ZPApplication.isDebugMode();

    private OnAddressEntryFragmentInteractionListener mListener;

    /**
     * Address being displayed; replaced by the on-screen version when state is saved or the view
     * is destroyed.
     */
    private ZPAddress mAddress = null;
    /**
     * Put into the title field by showAddress; taken from the arguments only when newInstance got
     * a non-null title.
     */
    private String mZallezoTitle = "";
    private String mPresentationTitle = "";
    /**
     * View ids checked by checkAndHighlightMandatoryFields. It starts with the title alone and
     * grows with the empty uneditable fields and, in edit mode, with all uneditable fields except
     * sublocality.
     */
    private ArrayList<Integer> mMandatoryFields = null;
    /**
     * Summary lines built by showAddress; onEditButtonClicked sets it to null, which
     * getFilledAddress reads as edit mode.
     */
    private ArrayList<String> mUneditableAddressArray  = new ArrayList<>();

    /**
     * Restored from saved state; when true, onViewStateRestored puts the rebuilt view back into
     * edit mode.
     */
    private boolean isAddressEditMode = false;

    /**
     * Use this factory method to create a new instance of
     * this Fragment using provided parameters.
     *
     * @param address - address object to show in edittext fields.
     * @return A new instance of fragment ZPAddressEntryFragment.
     */
    public static ZPAddressEntryFragment newInstance(final ZPAddress address, final String title,
                                                     final String presentationTitle) {
        // With a null address no arguments are set at all, so onViewCreated shows an empty form.
        ZPAddressEntryFragment fragment = new ZPAddressEntryFragment();

        if (address != null) {
            if (DEBUG) {
                Log.d(TAG, "Address json : " + address.toJSONObject().toString());
            }
            Bundle args = new Bundle();
            args.putParcelable("address", address);
            // The presentation title is stored even when null, but the title key is added only for
            // a non-null title, so the empty default of mZallezoTitle is kept otherwise.
            args.putString("presentationtite", presentationTitle);
            if (title != null) {
                args.putString("title", title);
            }
            fragment.setArguments(args);
        }

        if (DEBUG) {
            Log.d(TAG, "newInstance()");
        }

        return fragment;
    }

    public ZPAddressEntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is the only field required from the start; showAddress and onEditButtonClicked
        // add more.
        Integer[] fields = new Integer[]{
                R.id.title,
        };
        mMandatoryFields = new ArrayList<Integer>(Arrays.asList(fields));

        if (DEBUG) {
            Log.d(TAG, "onCreate()");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(TAG, "onCreateView()");
        }
        return inflater.inflate(R.layout.zp_address_entry, container, false);
    }

    /**
     * Maps each read-only address key to its view. The map is static and shared by every instance,
     * and a LinkedHashMap keeps insertion order, which showAddress relies on to pair neighbouring
     * keys into summary lines.
     */
    private static LinkedHashMap<String, Integer> sUneditableAddressMap = new LinkedHashMap<String, Integer>();
    static {
        sUneditableAddressMap.put("sublocality",R.id.sub_locality);
        sUneditableAddressMap.put("locality",R.id.locality);
        sUneditableAddressMap.put("city",R.id.city);
        sUneditableAddressMap.put("postal_code",R.id.postalcode);
        sUneditableAddressMap.put("state",R.id.state);
        sUneditableAddressMap.put("country",R.id.country);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // To check if something was passed in argument bundle.
        Bundle args = this.getArguments();
        if (args != null && args.containsKey("address")) {
            if (args.containsKey("title")) {
                mZallezoTitle = args.getString("title");
            }
            mPresentationTitle = args.getString("presentationtite");
            mAddress = args.getParcelable("address");
        }

        String countryCode = ZPUtils.CountryInfo.get(this.getActivity(), 2,
                0, ZPUserManagerProvider.getUser().getCountryCode());
        // Gambian addresses have no postal code. The field is hidden and the key dropped, so the
        // postal code is neither merged, required nor saved. A user without a country (anonymous)
        // has none to compare.
        if ("GAMBIA".equalsIgnoreCase(countryCode)) {
            // Remove postal code from Gambia addresses
            View postalcodeView = view.findViewById(R.id.postalcode);
            postalcodeView.setVisibility(View.GONE);
            sUneditableAddressMap.remove("postal_code");
        } else if (!sUneditableAddressMap.containsKey("postal_code")) {
            // Put the postal code back in its place, before state and country.
            sUneditableAddressMap.remove("state");
            sUneditableAddressMap.remove("country");
            // A LinkedHashMap appends new keys at the end, so state and country were removed above
            // and are re-added after postal_code to rebuild the original order.
            sUneditableAddressMap.put("postal_code",R.id.postalcode);
            sUneditableAddressMap.put("state",R.id.state);
            sUneditableAddressMap.put("country",R.id.country);
        }

        // Fields are filled here only on first creation; when saved state exists,
        // onViewStateRestored fills them instead.
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(mPresentationTitle)) {
                setFieldText(view, R.id.fragment_title, mPresentationTitle);
            }
            // On basis of address, show fields on UI.
            if (mAddress != null) {
                showAddress(view, mAddress);
            }
        }

        // Runs after showAddress, so the empty uneditable fields it made mandatory also get the
        // required marker in their hints.
        for (Integer mandatoryField : mMandatoryFields) {
            TextView field = (TextView) view.findViewById(mandatoryField.intValue());
            field.setHint(new StringBuilder(field.getHint()).append(" ")
                    .append(getString(R.string.hint_required)).toString());
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tapped info view on to the host activity; mListener was set in
                // onAttach.
                mListener.onAddressEntryInfoClicked(v);
            }
        };

        View infoView = view.findViewById(R.id.info);
        infoView.setOnClickListener(onClickListener);

        View btn_edit = view.findViewById(R.id.edit_button);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditButtonClicked();
            }
        });

        if (DEBUG) {
            Log.d(TAG, "onViewCreated()");
        }
    }

    /**
     * Enters edit mode. It hides the summary, shows and fills each uneditable field that has a
     * value (empty ones were never hidden), and makes all of them except sublocality mandatory. It
     * expects mAddress to be set.
     */
    private void onEditButtonClicked() {
        View rootLayout = getView();
        String value = null;
        setFieldVisibility(rootLayout, R.id.uneditable_layout, View.GONE);
        for (String key : sUneditableAddressMap.keySet()) {
            int resId = sUneditableAddressMap.get(key);
            value = mAddress.getString(key, mAddress.toJSONObject());
            if (!key.equals("sublocality")) {
                TextView field = (TextView) rootLayout.findViewById(resId);
                String required = getString(R.string.hint_required);
                // The hint may already carry the marker from onViewCreated, so the marker is
                // appended only when it is missing.
                if (!field.getHint().toString().endsWith(required)) {
                    field.setHint(new StringBuilder(field.getHint()).append(" ")
                            .append(required).toString());
                }
                if (!mMandatoryFields.contains(resId)) {
                    mMandatoryFields.add(resId);
                }
            }
            if (!TextUtils.isEmpty(value.trim())) {
                setFieldVisibility(rootLayout, resId, View.VISIBLE);
                setFieldText(rootLayout, resId, value);
            }
        }
        // Null tells getFilledAddress that every uneditable field must be read from its view.
        mUneditableAddressArray = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Rebuilds the display from the saved address; the saved title and presentation title
        // replace whatever the arguments held.
        if (savedInstanceState != null) {
            mZallezoTitle = savedInstanceState.getString("title");
            mAddress = savedInstanceState.getParcelable("address");

            isAddressEditMode = savedInstanceState.getBoolean("is_address_edit_mode");

            // Show fields on UI.
            showAddress(getView(), mAddress);

            if (isAddressEditMode) {
                // Edit mode is replayed after showAddress, because showAddress hides the filled
                // fields that edit mode must show again.
                onEditButtonClicked();
            }

            setFieldText(getView(), R.id.fragment_title, savedInstanceState.getString("presentationtite"));
        }

        if (DEBUG) {
            Log.d(TAG, "onViewStateRestored()");
        }
    }

    /**
     * Fills the editable fields from address and the read-only ones from mAddress. Read-only keys
     * pair up by position: 0 with 1, 2 with 3, 4 with 5. A filled value hides its view, and an odd
     * position adds one summary line ending in a comma; an empty value keeps its view visible and
     * mandatory, except sublocality. Example: sublocality A, locality B, city C, empty postal
     * code, state S and country IN give the lines "A, B,", "C," and "S, IN".
     */
    protected void showAddress(final View rootLayout, final ZPAddress address) {
        // Use light font
        ZPTypeface.apply("Roboto-Light", rootLayout);

        // First fill editable fields.
        setFieldText(rootLayout, R.id.house_num, address.getHouseNum());
        setFieldText(rootLayout, R.id.apt_num, address.getUnitNum());
        setFieldText(rootLayout, R.id.building_name, address.getBuildingName());
        setFieldText(rootLayout, R.id.road_name, address.getRoadName());
        setFieldText(rootLayout, R.id.landmark, address.getLandmark());

        // Now fill fields which user is not allowed to change.
        String prevValue = "";
        String value = null;
        int index = 0;
        for (String key : sUneditableAddressMap.keySet()) {
            // index 0, 2, 4, etc - remember the value in prevValue
            // index 1, 3, 5, etc - merge with prevValue and store in the arraylist.
            // Fields with a value are hidden.
            if (index%2 == 0) {
                // Each even index starts a new pair, so a value never carries over from the
                // previous pair.
                prevValue = "";
            }
            value = mAddress.getString(key, mAddress.toJSONObject());
            if (!TextUtils.isEmpty(value.trim())) {
                setFieldVisibility(rootLayout, sUneditableAddressMap.get(key), View.GONE);
                if(index%2 == 1) {
                    if (prevValue.equals("")) {
                        mUneditableAddressArray.add(value + ",");
                    } else {
                        mUneditableAddressArray.add(prevValue + ", " + value + ",");
                    }
                }
            } else {
                if (!key.equals("sublocality")) {
                    mMandatoryFields.add(sUneditableAddressMap.get(key));
                }
                // Current value is empty, so add only the previous one.
                if(index%2 == 1 && !prevValue.equals("")) {
                    mUneditableAddressArray.add(prevValue + ",");
                }
            }
            // Even an empty value is stored, so an empty first half of a pair counts as absent in
            // the equals("") checks.
            prevValue = value;
            index++;
        }
        if (!mUneditableAddressArray.isEmpty()) {
            setFieldVisibility(rootLayout, R.id.uneditable_layout, View.VISIBLE);
            String address_string = TextUtils.join("\n", mUneditableAddressArray);
            // Cuts only the trailing comma of the last line; earlier lines keep theirs.
            setFieldText(rootLayout, R.id.uneditable_text, address_string.substring(0,address_string.length() - 1));
        }
        // Title from user if any
        if (mZallezoTitle != null) {
            // Skipped only when restored state held no title; the default empty string clears the
            // field.
            setFieldText(rootLayout, R.id.title, mZallezoTitle);
        }
    }

    protected void setFieldText(View view, int viewId, String text) {
        TextView field = (TextView) view.findViewById(viewId);
        field.setText(text);
    }

    protected String getFieldText(View view, int viewId) {
        TextView field = (TextView) view.findViewById(viewId);
        return field.getText().toString();
    }

    protected void setFieldVisibility(View view, int viewId, int visibility) {
        View field = view.findViewById(viewId);
        field.setVisibility(visibility);
    }

    protected int getFieldVisibility(View view, int viewId) {
        View field = view.findViewById(viewId);
        return field.getVisibility();
    }

    /**
     * Puts an error on each empty mandatory field and returns false if any was empty; with no view
     * nothing is checked and true is returned.
     */
    public boolean checkAndHighlightMandatoryFields() {
        boolean res = true;

        View rootLayout = getView();
        if (rootLayout != null) {
            for (Integer field : mMandatoryFields) {
                TextView textField = (TextView) rootLayout.findViewById(field.intValue());
                if (TextUtils.isEmpty(textField.getText())) {
                    textField.setError(getString(R.string.err_required));
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Builds an address object from the fields on screen. To check for validation, please
     * use checkAndHighlightMandatoryFields() function.
     */
    public ZPAddress getFilledAddress() {
        JSONObject jsonObject = null;
        ZPAddress filledAddress = null;
        View rootLayout = getView();
        // Without a view there is nothing to read, so return an empty address.
        if (rootLayout == null) {
            filledAddress = new ZPAddress(new JSONObject(), "ZPAddressEntryFragment : getFilledAddress");
            return filledAddress;
        } else {
            // Start from the current address json if any.
            if (this.mAddress != null) {
                jsonObject = this.mAddress.toJSONObject();
            } else {
                jsonObject = new JSONObject();
            }
            // Each value is either a view id (Integer), read from the screen below, or a stored
            // String copied as it is. The house_num view is written under user_aptnum.
            Map<String, Object> actualFieldMap = new HashMap<String, Object>();
            actualFieldMap.put("user_aptnum",R.id.house_num);
            actualFieldMap.put("unit_num",R.id.apt_num);
            actualFieldMap.put("user_buildingname",R.id.building_name);
            actualFieldMap.put("road_name",R.id.road_name);
            actualFieldMap.put("landmark",R.id.landmark);
            Set<String> mapKeys = sUneditableAddressMap.keySet();
            // In edit mode every uneditable field is read from its view. Otherwise a hidden field,
            // which showAddress hid because it had a value, keeps its stored value, and a visible
            // one is read from the screen. A Gambian postal code is not in the map, so it is
            // neither read nor overwritten.
            if (mUneditableAddressArray == null) {
                for (String key : mapKeys) {
                    actualFieldMap.put(key,sUneditableAddressMap.get(key));
                }
            } else {
                for (String key : mapKeys) {
                    if(getFieldVisibility(rootLayout,sUneditableAddressMap.get(key)) == View.GONE) {
                        actualFieldMap.put(key,this.mAddress.getString(key, this.mAddress.toJSONObject()));
                    } else {
                        actualFieldMap.put(key,sUneditableAddressMap.get(key));
                    }
                }
            }
            // A field that fails to be written is logged and skipped, leaving the value from the
            // starting JSON in place.
            for(Map.Entry<String,Object> entry : actualFieldMap.entrySet()) {
                try {
                    if (entry.getValue() instanceof Integer) {
                        jsonObject.put(entry.getKey(), getFieldText(rootLayout, ((Integer)entry.getValue()).intValue()));
                    } else {
                        jsonObject.put(entry.getKey(),entry.getValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // countrycode comes from the current address, or is XX when there is none; a
                // failure here returns null rather than a partial address.
                jsonObject.put("zp_v", 3);
                String countryCode = "XX";

                if (this.mAddress != null)
                    countryCode = this.mAddress.getCountryCode();

                jsonObject.put("countrycode", countryCode);
            } catch (Exception e) {
                return null;
            }
            filledAddress = new ZPAddress(jsonObject, "ZPAddressEntryFragment : getFilledAddress : return");
        }
        return filledAddress;
    }

    /**
     * Reads the title field, so the view must exist.
     */
    public String getTitle() {
        View rootLayout = getView();
        return getFieldText(rootLayout, R.id.title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // message naming the activity.
            mListener = (OnAddressEntryFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAddressEntryFragmentInteractionListener");
        }
        if (DEBUG) {
            Log.d(TAG, "onAttach()");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
        if (DEBUG) {
            Log.d(TAG, "onDetach()");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read the edit mode from the view, as isAddressEditMode may not be up to date here.
        if(getView() != null) {
            // Keeps edits made on screen, so the saved address holds what the user typed rather
            // than what was first passed in.
            mAddress = getFilledAddress();
            // A hidden summary layout means onEditButtonClicked has run.
            isAddressEditMode = (getFieldVisibility(getView(), R.id.uneditable_layout) == View.GONE);
        }
        // Written even when null, under the keys that onViewStateRestored reads back.
        outState.putParcelable("address", mAddress);
        outState.putString("title", mZallezoTitle);
        outState.putString("presentationtite", mPresentationTitle);
        outState.putBoolean("is_address_edit_mode", isAddressEditMode);

        if (DEBUG) {
            Log.d(TAG, "onSaveInstaceState()");
        }
    }

    /**
     * This and the remaining lifecycle callbacks only log in debug mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) {
            Log.d(TAG, "onResume()");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) {
            Log.d(TAG, "onStart()");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DEBUG) {
            Log.d(TAG, "onConfigurationChanged()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) {
            Log.d(TAG, "onPause()");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) {
            Log.d(TAG, "onStop()");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (DEBUG) {
            Log.d(TAG, "onStop()");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Copies the on-screen values into mAddress, so a view built later for this instance,
        // which onViewCreated fills from mAddress, shows the user's input.
        mAddress = getFilledAddress();
        isAddressEditMode = (getFieldVisibility(getView(), R.id.uneditable_layout) == View.GONE);

        if (DEBUG) {
            Log.d(TAG, "onDestroyView()");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Log.d(TAG, "onDestroy()");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "onActivityCreated()");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    public interface OnAddressEntryFragmentInteractionListener {
        /**
         * Receives the info view each time it is tapped.
         */
        public void onAddressEntryInfoClicked(View view);
    }
}
