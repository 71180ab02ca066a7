/*
 * Renders one page of the landing tutorial, chosen by the position argument. Page texts are read
 * once per class load from landing_tutorial.json into a static array shared by all instances.
 * Pages 0 to 2 show a title and an HTML description from that array. Later pages show sign-up
 * buttons instead, and their clicks pass through this fragment to the activity.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPLandingTutorialFragment extends Fragment implements View.OnClickListener {

    private View.OnClickListener mOnClickListener = null;
    private static JSONArray sTutorialTexts;
    private static String KEY_POSITION = "position";
    private static String KEY_TITLE = "title";
    private static String KEY_DESC = "desc";

    static {
        // Runs when the class is first loaded. A parse failure is rethrown unchecked, so the class
        // cannot be used with a bad asset.
        String jsonTxt = ZPUtils.readStringFromAsset("landing_tutorial.json");

        try {
            sTutorialTexts = new JSONArray(jsonTxt);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public ZPLandingTutorialFragment() {
    }

    public static ZPLandingTutorialFragment createInstance(int position) {
        ZPLandingTutorialFragment fragment = new ZPLandingTutorialFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int pos = getArguments().getInt(KEY_POSITION);
        View view = inflater.inflate(
                R.layout.zp_landing_tutorial_fragment, container, false);

        ViewGroup pageIndicatorsContainer;
        pageIndicatorsContainer = (ViewGroup) view.findViewById(R.id.page_indicators_layout);
        int childCount = pageIndicatorsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Highlights only the indicator for the current page. For example, pos 1 with four
            // indicators gives orange at index 1 and grey at 0, 2 and 3.
            int resId = (i == pos) ?
                    R.drawable.solid_orange_circle :
                    R.drawable.solid_grey_circle;
            pageIndicatorsContainer.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(resId));
        }

        // Positions up to 2 map to entries of the JSON array. A JSON error is printed and leaves
        // the inflated texts in place.
        if (pos <= 2) {
            try {
                JSONObject json = sTutorialTexts.getJSONObject(pos);
                String txt = json.getString(KEY_TITLE);
                ((TextView) view.findViewById(R.id.title)).setText(txt);
                txt = json.getString(KEY_DESC);
                ((TextView) view.findViewById(R.id.desc)).setText(Html.fromHtml(txt));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            view.findViewById(R.id.desc).setVisibility(View.GONE);
            view.findViewById(R.id.signup_options).setVisibility(View.VISIBLE);
            // Each button in the sign-up group reports to this fragment's onClick, which hands the
            // view to the activity.
            ZPUtils.setButtonOnClickListners(
                    (ViewGroup) view.findViewById(R.id.signup_options), this);

            // The skip button stays visible unless the key.firstTime preference exists and is
            // false.
            boolean firstTime = true;
            Button skipButton = (Button)view.findViewById(R.id.skip);
            if(ZPPreferences.contains("key.firstTime")){
                firstTime = ZPPreferences.getBoolean("key.firstTime");
            }
            if(!firstTime)
                skipButton.setVisibility(View.GONE);
            else
                skipButton.setVisibility(View.VISIBLE);
        }

        ZPTypeface.apply("Roboto-Light", view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity receives every sign-up button click, so it must implement
            // View.OnClickListener.
            mOnClickListener = (View.OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement View.OnClickListener");
        }
    }

    @Override
    public void onClick(View view) {
        mOnClickListener.onClick(view);
    }
}
