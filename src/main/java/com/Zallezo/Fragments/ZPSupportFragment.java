/*
 * Shows a support screen with an expandable FAQ list, backed by the shared ZPFaqManager, and two
 * contact buttons whose clicks are forwarded to the hosting activity. onCreateView resolves the
 * user's country name first. onViewCreated then builds one expand flag per FAQ row, wires the
 * adapter and item clicks, and labels the contact button by country. onClick maps the same country
 * name to the phone string it hands to the listener. The flag list mSizes is shared: the item
 * click handler toggles an entry, and the adapter reads it when drawing a row.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPFaqManager;
import com.Zallezo.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZPSupportFragment extends Fragment implements View.OnClickListener {

    private final String TAG = ZPSupportFragment.class.getSimpleName();

    /**
     * Country name looked up from the user's country code. It is matched, upper-cased, against
     * NIGERIA, SENEGAL and GAMBIA in both onViewCreated and onClick, and every other value falls
     * back to India.
     */
    private String countryName;

    /**
     * User manager obtained when the fragment object is constructed; only its country code is read
     * here.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();

    /**
     * One flag per FAQ entry, indexed by list position: true caps the answer at three lines, and
     * false leaves it at the row layout's own line limit. Rebuilt on every onViewCreated.
     */
    private ArrayList<Boolean> mSizes;

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resolved here, before the view is returned, so that onViewCreated and onClick can both
        // switch on it. Both of them call toUpperCase on the result, so a user with no known
        // country (an anonymous one) gets "null", which falls back to India like any other.
        countryName = String.valueOf(ZPUtils.CountryInfo.get(getActivity(), 2, 0, mUser.getCountryCode()));
        Log.d(TAG, countryName);
        return inflater.inflate(R.layout.zp_fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // calculate the number of elements and set every flag to true
        mSizes = new ArrayList<Boolean>();
        // Same source the adapter's getCount reads, so each row position the list asks for has a
        // flag.
        int size = ZPFaqManager.getSharedInstance().getCount();
        for (int i = 0; i < size; i++) {
            mSizes.add(i, true);
        }

        // get list view container element and set adapter to it
        final ListView listView = (ListView) view.findViewById(R.id.listview_container);
        listView.setAdapter(new ZPFAQAdapter(getActivity()));
        // Tapping a row flips its flag: for example, row 2 starts true (three lines), one tap
        // makes it false (full answer), and a second tap makes it true again.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // check flag and change response textview number of lines
                if(mSizes.get(i)) {
                    mSizes.set(i, false);
                } else {
                    mSizes.set(i, true);
                }
                // Forces every visible row to be rebuilt through getView, which re-reads the
                // flags. Without it, the tapped row would keep its old line limit until it is
                // redrawn for some other reason.
                listView.invalidateViews();
            }
        });

        // The india_contact button serves every country; only its label changes below.
        Button indiaContactButton = (Button) view.findViewById(R.id.india_contact);
        Button emailContactButton = (Button) view.findViewById(R.id.email);

        indiaContactButton.setOnClickListener(this);
        emailContactButton.setOnClickListener(this);

        // The label is the same string resource that onClick later passes as the phone number, so
        // the button shows exactly what the listener receives.
        switch(countryName.toUpperCase()) {
            case "NIGERIA":
                indiaContactButton.setText(getString(R.string.country_nigeria));
                break;
            case "SENEGAL":
                indiaContactButton.setText(getString(R.string.country_senegal));
                break;
            case "GAMBIA":
                indiaContactButton.setText(getString(R.string.country_gambia));
                break;
            default:
                indiaContactButton.setText(getString(R.string.country_india));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast if the host does not implement the callbacks, naming the activity in the
            // message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks the host implements: one for the email button and one that receives the
     * country-specific phone string.
     */
    public interface OnFragmentInteractionListener {
        void onEmailButtonClicked();
        void onContactButtonClicked(String phoneNumber);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.email:
                mListener.onEmailButtonClicked();
                break;
            case R.id.india_contact:
                // The initial value is overwritten by every branch of the switch below; "null" or
                // any unlisted name ends at the India string.
                String phoneNumber = getString(R.string.country_india);
                switch(countryName.toUpperCase()) {
                    case "NIGERIA":
                        phoneNumber = getString(R.string.country_nigeria);
                        break;
                    case "SENEGAL":
                        phoneNumber = getString(R.string.country_senegal);
                        break;
                    case "GAMBIA":
                        phoneNumber = getString(R.string.country_gambia);
                        break;
                    default:
                        phoneNumber = getString(R.string.country_india);
                }

                mListener.onContactButtonClicked(phoneNumber);
                break;
        }
    }

    /**
     * Adapter with an empty backing array: getCount and getView both read ZPFaqManager by
     * position, so ArrayAdapter's own list is never used.
     */
    class ZPFAQAdapter extends ArrayAdapter<JSONObject> {
        Context context;

        public ZPFAQAdapter(Context context) {
            super(context, R.layout.zp_row_faq);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so each row starts
            // from the layout defaults. That is why a false flag needs no explicit reset of max
            // lines.
            View view = inflater.inflate(R.layout.zp_row_faq, null);

            if(view != null) {
                // set text
                TextView questionTextView = (TextView) view.findViewById(R.id.questionTextView);
                // Rows are numbered from 1: position 0 shows "1. " followed by the first question.
                questionTextView.setText(position+1 + ". " + ZPFaqManager.getSharedInstance().getQuestion(position));
                ZPTypeface.apply("Roboto-Light", questionTextView);

                // set max line of response View
                Boolean shouldResizeTextview = mSizes.get(position);

                TextView scrollTextView = (TextView) view.findViewById(R.id.answerTextView);
                ZPTypeface.apply("Roboto-Light", scrollTextView);
                scrollTextView.setText(ZPFaqManager.getSharedInstance().getAnswer(position));
                if(shouldResizeTextview) {
                    scrollTextView.setMaxLines(3);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            // Row count always follows the manager's current count, not a snapshot.
            return ZPFaqManager.getSharedInstance().getCount();
        }
    }
}
