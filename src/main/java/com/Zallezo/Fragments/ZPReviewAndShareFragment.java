/*
 * Builds the screen where the user edits a share message before sending it. onCreateView fills the
 * views from the host Activity's listener: the share URL, the number of selected contacts and the
 * default message. It then forwards taps on the contacts row or the Next button back to that
 * listener. composeTextWatcher copies each edit into mComposeMessageText, and onSaveInstanceState
 * stores that copy so a recreated view shows the edited text instead of the default. mListener is
 * set in onAttach and cleared in onDetach, so onCreateView and onClick depend on the fragment
 * being attached.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.R;

public class ZPReviewAndShareFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Holds the Bundle key for the edited message, which is written in onSaveInstanceState and
     * read back in onCreateView.
     */
    private static class BundleKeys {
        public static final String shareMessage = "message";
    }

    private TextView mContactsCountTextView;
    private TextView mShareUrlTextView;
    private EditText mComposeMessage;
    private Button mNextButton;
    private TextView mTotalChars;
    private TextView mCharsLeft;
    /**
     * Updated by composeTextWatcher on every change, including the setText calls in onCreateView,
     * so it holds the text shown at save time.
     */
    private String mComposeMessageText;

    private OnFragmentInteractionListener mListener;

    public static ZPReviewAndShareFragment newInstance() {
        return new ZPReviewAndShareFragment();
    }

    public ZPReviewAndShareFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.zp_fragment_review_and_share, container, false);

        rootView.findViewById(R.id.review_contacts_layout).setOnClickListener(this);
        mNextButton = (Button) rootView.findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        mContactsCountTextView = (TextView) rootView.findViewById(R.id.contacts_count);
        mCharsLeft = (TextView) rootView.findViewById(R.id.chars_left);
        mTotalChars = (TextView) rootView.findViewById(R.id.total_chars);
        mShareUrlTextView = (TextView) rootView.findViewById(R.id.url);

        mComposeMessage = (EditText) rootView.findViewById(R.id.preview_edittext);
        mComposeMessage.setOnEditorActionListener(this);
        // The watcher is registered before the setText calls below, so afterTextChanged already
        // runs for the initial text and sets the counter and the Next visibility.
        mComposeMessage.addTextChangedListener(composeTextWatcher);
        mComposeMessage.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mComposeMessage.setSingleLine(false);

        mShareUrlTextView.setText(mListener.getShareUrl());
        int contactsCount = mListener.getSelectedContactsCount();
        // Any count of 1 or less, including 0, shows "1 CONTACT"; for example 3 shows "3
        // CONTACTS".
        if (contactsCount > 1) {
            String preview = String.valueOf(contactsCount) + " CONTACTS";
            mContactsCountTextView.setText(preview);
        } else {
            mContactsCountTextView.setText("1 CONTACT");
        }

        // A fresh start takes the host's default message, while a recreation restores whatever the
        // user had typed.
        if (savedInstanceState == null) {
            mComposeMessage.setText(mListener.getShareMessage());
        } else {
            mComposeMessage.setText(savedInstanceState.getString(BundleKeys.shareMessage));
        }

        return rootView;
    }

    /**
     * Reads the live EditText, so it requires onCreateView to have run.
     */
    public String getUserMessage() {
        return mComposeMessage.getText().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, with a message naming the
        // required interface.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ZPReviewAndShareFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the mirrored string rather than reading the view.
        outState.putString(BundleKeys.shareMessage, mComposeMessageText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skips hiding the keyboard when no view was created or the fragment is no longer attached
        // to an Activity.
        if (mComposeMessage != null && getActivity() != null) {
            ZPUtils.hideSoftKeyBoard(getActivity(), mComposeMessage);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before control passes to the listener for both targets; clicks
        // from any other id only hide it.
        if (getActivity() != null) {
            ZPUtils.hideSoftKeyBoard(getActivity(), mComposeMessage);
        }
        switch (v.getId()) {
        case R.id.review_contacts_layout:
            mListener.onReviewContacts();
            break;
        case R.id.next:
            mListener.onConfirmedToShare();
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returning false leaves the editor action to the EditText's default handling.
        return false;
    }

    TextWatcher composeTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mComposeMessageText = s.toString();
        }

        public void afterTextChanged(Editable s) {
            // The counter shows the current length rather than a remaining count; for example, "Hi
            // there" sets it to 8.
            int number = s.length();
            mCharsLeft.setText(String.valueOf(number));
            // Next is hidden for empty or whitespace-only text: "   " has length 3 but trims to
            // empty, so it stays invisible.
            if (s.length() == 0 || TextUtils.isEmpty(mComposeMessageText.trim())) {
                mNextButton.setVisibility(View.INVISIBLE);
            } else {
                mNextButton.setVisibility(View.VISIBLE);
            }
        }
    };

    public interface OnFragmentInteractionListener {
        String getShareUrl();
        String getShareMessage();
        int getSelectedContactsCount();
        void onReviewContacts();
        void onConfirmedToShare();
    }
}
