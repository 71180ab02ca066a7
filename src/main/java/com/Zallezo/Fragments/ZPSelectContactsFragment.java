/*
 * Lets the user pick contacts, identified by lookup keys, from a list that can be narrowed by a
 * search field. ZPContactAdapter asks isContactSelected and getSelectedContactLookupKeys for state
 * and reports taps through onContactSelected and onContactUnselected. Those callbacks update
 * mSelectedLookupKeys and push a set to the host Activity. In onStart the list's Cursor comes
 * either from the host's getCursor or from the shared ZPContactManager, whose filterContacts
 * answers through onContactsFiltered or onContactsReset. The mode decides whether the search bar
 * is shown and which set the host receives on each toggle. The Next button returns a copy of the
 * selection along with the fragment's tag.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Contacts.ZPContactAdapter;
import com.Zallezo.Contacts.ZPContactManager;
import com.Zallezo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ZPSelectContactsFragment extends Fragment implements ZPContactAdapter.LookupKeyInterface, ZPContactAdapter.SelectionCallback, ZPContactManager.ZPContactsFilterListener {
    /**
     * SEARCH_AND_PICK shows the search field and filters as the user types; PICK hides the search
     * layout and pins the list to the top.
     */
    public enum InteractionMode {
        ZP_MODE_SEARCH_AND_PICK,
        ZP_MODE_PICK
    }

    /**
     * The mode is saved by ordinal, so reordering the enum constants changes how an existing saved
     * state is decoded.
     */
    private static class BundleKeys {
        public static final String searchQuery = "search";
        public static final String fragmentMode = "mode";
        public static final String selectedContactsLookupKeys = "lookupKeys";
    }

    private EditText mSearchField;
    private ListView mListView;
    private OnFragmentInteractionListener mListener;
    private ZPContactAdapter mContactsAdapter;
    private ZPContactManager mContactMgr;

    /**
     * onCreateView reads the mode once to lay out the view, so setMode only affects the layout if
     * it is called before then; a saved state overrides it.
     */
    private InteractionMode mMode = InteractionMode.ZP_MODE_SEARCH_AND_PICK;
    private HashSet<String> mSelectedLookupKeys = new HashSet<String>();
    /**
     * Filled from the arguments in onCreate; in PICK mode this set, not the live one, is what the
     * host receives on every toggle.
     */
    private HashSet<String> mInitialSelectedLookupKeys = new HashSet<String>();

    private static final String kArgSelectedLookupKeys = "lookupkeys";
    private String mSearchString;
    private Button mNextButton;

    /**
     * A null set becomes an empty list, so onCreate always finds a list under the argument key.
     */
    public static ZPSelectContactsFragment newInstance(final Set<String> selectedLookupKeys) {
        final ZPSelectContactsFragment fragment = new ZPSelectContactsFragment();
        final Bundle args = new Bundle();
        if(selectedLookupKeys == null) {
            args.putStringArrayList(kArgSelectedLookupKeys, new ArrayList<String>());
        } else {
            args.putStringArrayList(kArgSelectedLookupKeys, new ArrayList<String>(selectedLookupKeys));
        }
        fragment.setArguments(args);
        return fragment;
    }

    public void setMode(InteractionMode mode) {
        mMode = mode;
    }

    public InteractionMode getMode() {
        return mMode;
    }

    public ZPSelectContactsFragment() {
        mContactMgr = ZPContactManager.getSharedInstance();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance, which leaves
        // the initial set empty.
        final Bundle args = getArguments();
        if (args != null) {
            final ArrayList<String> selectedLookupKeys = args.getStringArrayList(kArgSelectedLookupKeys);
            mInitialSelectedLookupKeys = new HashSet<String>(selectedLookupKeys);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.zp_fragment_select_contact_fragmemt, container, false);
        mNextButton = (Button) rootView.findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when something is selected, but the host is notified
                // even for an empty set; it gets a copy, so later toggles do not change what it
                // received.
                if(!mSelectedLookupKeys.isEmpty()) {
                    ZPUtils.hideSoftKeyBoard(getActivity(), rootView.findViewById(R.id.search_field));
                }
                mListener.onContactsSelected(getTag(), new HashSet<String>(mSelectedLookupKeys));
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.contacts_list);
        mListView.setFastScrollEnabled(true);

        mSearchField = (EditText) rootView.findViewById(R.id.search_field);
        mSearchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mNextButton.setText(mListener.getPositiveActionText(getTag()));
        // The cast requires the host to return a HashSet; later adds and removes act directly on
        // that returned object.
        mSelectedLookupKeys = (HashSet<String>)mListener.getSelectedLookupKeys();

        if(savedInstanceState != null) {
            // The mode is restored first because the branches below and the layout depend on it.
            // In SEARCH_AND_PICK only the query comes back, since the selection is taken from the
            // host; in PICK the saved selection replaces the host's.
            final InteractionMode mode = InteractionMode.values()[savedInstanceState.getInt(BundleKeys.fragmentMode)];
            setMode(mode);
            if(getMode() == InteractionMode.ZP_MODE_SEARCH_AND_PICK) {
                // This setText runs before the TextWatcher is attached, so it does not start a
                // filter; onStart refilters instead because the field is then non-empty.
                mSearchField.setText(savedInstanceState.getString(BundleKeys.searchQuery));
            } else {
                mSelectedLookupKeys = (HashSet<String>) savedInstanceState.getSerializable(BundleKeys.selectedContactsLookupKeys);
            }
        }

        mSearchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchString = s.toString();
                // Only search mode filters, with one request per change, and its result re-enables
                // the scrolling that is turned off below until onContactsFiltered runs.
                if(getMode() == InteractionMode.ZP_MODE_SEARCH_AND_PICK) {
                    mContactMgr.filterContacts(getActivity(), s.toString(), ZPSelectContactsFragment.this);
                }
                mListView.setFastScrollEnabled(false);
                mListView.setVerticalScrollBarEnabled(false);
            }

            public void afterTextChanged(Editable s) {
            }
        });

        final View searchLayout = rootView.findViewById(R.id.search_layout);
        if(getMode() == InteractionMode.ZP_MODE_SEARCH_AND_PICK) {
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            // With the search layout gone, the list is aligned to the parent's top edge.
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mListView.setLayoutParams(layoutParams);
            searchLayout.setVisibility(View.GONE);
        }

        mContactsAdapter = new ZPContactAdapter(getActivity(), this, this);

        // The empty view shows the sync message until a filter result replaces that text in
        // onContactsFiltered.
        final View emptyView = mListView.getRootView().findViewById(R.id.empty_view);
        final TextView tv = (TextView) emptyView.findViewById(R.id.text);
        tv.setText(R.string.msg_sync_contacts);
        mListView.setEmptyView(emptyView);

        mListView.setAdapter(mContactsAdapter);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ZPSelectContactsFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Chooses the data source: a non-empty query is filtered again; otherwise the host's
        // cached cursor is used, and if the host has none, an unfiltered load is requested with a
        // null query.
        if(!TextUtils.isEmpty(mSearchField.getText().toString())) {
            mContactMgr.filterContacts(getActivity(), mSearchField.getText().toString(), this);
        } else {
            Cursor cursor = mListener.getCursor(getTag());
            if (cursor != null) {
                mContactsAdapter.setCursor(cursor);
            } else {
                mContactMgr.filterContacts(getActivity(), null, this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BundleKeys.searchQuery, mSearchString);
        outState.putInt(BundleKeys.fragmentMode, getMode().ordinal());
        // The selection is stored as a Serializable HashSet and read back only in PICK mode.
        outState.putSerializable(BundleKeys.selectedContactsLookupKeys, mSelectedLookupKeys);
    }

    @Override
    public void onContactsFiltered(Cursor cursor) {
        mListView.setFastScrollEnabled(true);
        mListView.setVerticalScrollBarEnabled(true);
        // With no query and a cursor of zero rows, the empty view shows the empty-contacts
        // message. Any non-empty query shows the no-match message whatever the count; for example
        // "ann" with 0 rows shows no-match. No query with a null or non-empty cursor keeps the
        // previous text.
        if((mSearchString == null || TextUtils.isEmpty(mSearchString)) && (cursor != null && cursor.getCount() == 0)) {
            final View emptyView = mListView.getRootView().findViewById(R.id.empty_view);
            final TextView tv = (TextView) emptyView.findViewById(R.id.text);
            tv.setText(R.string.msg_empty_contacts);
            mListView.setEmptyView(emptyView);
        } else if (mSearchString != null && !TextUtils.isEmpty(mSearchString)) {
            final View emptyView = mListView.getRootView().findViewById(R.id.empty_view);
            final TextView tv = (TextView) emptyView.findViewById(R.id.text);
            tv.setText(R.string.msg_no_match_contacts);
            mListView.setEmptyView(emptyView);
        }
        mContactsAdapter.setCursor(cursor);
    }

    @Override
    public void onContactsReset() {
        // A reset empties the list by giving the adapter a null cursor.
        mContactsAdapter.setCursor(null);
    }

    @Override
    public void onContactSelected(final String lookupKey) {
        mSelectedLookupKeys.add(lookupKey);
        // After the local update, search mode sends the live set to the host, while PICK mode
        // sends the set passed to newInstance.
        if(getMode() == InteractionMode.ZP_MODE_SEARCH_AND_PICK) {
            mListener.setSelectedLookupKeys(mSelectedLookupKeys);
        } else {
            mListener.setSelectedLookupKeys(mInitialSelectedLookupKeys);
        }
    }

    @Override
    public void onContactUnselected(final String lookupKey) {
        mSelectedLookupKeys.remove(lookupKey);
        if(getMode() == InteractionMode.ZP_MODE_SEARCH_AND_PICK) {
            mListener.setSelectedLookupKeys(mSelectedLookupKeys);
        } else {
            mListener.setSelectedLookupKeys(mInitialSelectedLookupKeys);
        }
    }

    @Override
    public Set<String> getSelectedContactLookupKeys() {
        // Returns a copy, so the adapter cannot change the selection through it.
        final HashSet<String> copy = new HashSet<String>(mSelectedLookupKeys);
        return copy;
    }

    @Override
    public boolean isContactSelected(String lookupKey) {
        return mSelectedLookupKeys.contains(lookupKey);
    }

    public interface OnFragmentInteractionListener {
        /**
         * The tag passed back is the fragment's own tag, so a host with several instances can tell
         * which one is calling.
         */
        void onContactsSelected(final String tag, final Set<String> selectedLookupKeys);
        Set<String> getSelectedLookupKeys();
        void setSelectedLookupKeys(final Set<String> selectedKeys);
        String getPositiveActionText(final String tag);
        Cursor getCursor(final String tag);
    }
}
