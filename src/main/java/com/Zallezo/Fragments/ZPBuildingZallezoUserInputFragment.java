/*
 * Presents one text input with an action button, whose hint and label come from the arguments read
 * in onCreate. onCreateView registers the fragment as text watcher and click listener, then calls
 * willShowInputFragment before returning the view, so the host can already use getInputView and
 * setPositiveActionButtonVisibility. Pressing the button or the keyboard's Done action hides the
 * soft keyboard and passes the current text to onButtonClicked. The button turns grey when the
 * text becomes empty and indian_summer otherwise. The host activity must implement
 * InteractionListener, which onAttach checks.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ZPBuildingZallezoUserInputFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ZPBuildingZallezoUserInputFragment extends Fragment implements TextWatcher, View.OnClickListener {
    // the fragment initialization parameters
    private static final String HINT_TEXT = "hintText";
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String BUTTON_TEXT = "buttonText";

    /**
     * Copied from the arguments in onCreate; they stay null when the fragment has no arguments.
     */
    private String mHintText;
    private String mButtonText;

    private InteractionListener mListener;

    /**
     * Package-visible views assigned in onCreateView; null until the view exists.
     */
    EditText inputEditText;
    Button actionButton;

    /**
     * Use this factory method to create a new instance. This inputFragment has an edit text view
     * a action button. A button text and hint text can also be passed in as parameters.
     *
     * @param hintText   hint to be shown in the input textview
     * @param buttonText title if the action button
     * @return A new instance of fragment ZPBuildingZallezoUserInputFragment.
     */
    public static ZPBuildingZallezoUserInputFragment newInstance(String hintText, String buttonText) {
        ZPBuildingZallezoUserInputFragment fragment = new ZPBuildingZallezoUserInputFragment();
        Bundle args = new Bundle();
        args.putString(HINT_TEXT, hintText);
        args.putString(BUTTON_TEXT, buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    public ZPBuildingZallezoUserInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHintText = getArguments().getString(HINT_TEXT);
            mButtonText = getArguments().getString(BUTTON_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View _view = inflater.inflate(R.layout.zp_fragment_building_zallezo, container, false);
        inputEditText = (EditText) _view.findViewById(R.id.edit_text_input);
        actionButton = (Button) _view.findViewById(R.id.button);
        inputEditText.setHint(mHintText);
        actionButton.setText(mButtonText);

        inputEditText.addTextChangedListener(this);
        actionButton.setOnClickListener(this);
        // Called once the views and listeners are set up, so the host gets a fragment whose
        // getInputView is ready. It relies on onAttach having set mListener, which the lifecycle
        // does before onCreateView.
        mListener.willShowInputFragment(this);


        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action submits the text; other editor actions do nothing here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ZPUtils.hideSoftKeyBoard(getActivity(), inputEditText);
                    mListener.onButtonClicked(ZPBuildingZallezoUserInputFragment.this, inputEditText.getText().toString());
                }
                // Returning false leaves the action to the TextView's default handling.
                return false;
            }
        });

        return _view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (InteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Only the action button is registered with this listener; it does the same as the Done
     * action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                ZPUtils.hideSoftKeyBoard(getActivity(), inputEditText);
                mListener.onButtonClicked(this, inputEditText.getText().toString());
                break;

            case R.id.edit_text_input:
            default:
                break;
        }
    }

    /**
     * Runs on every edit, and length 0 means the field was cleared. Until the first change, the
     * button keeps the background from the layout.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() != 0) {
            actionButton.setBackgroundResource(R.color.indian_summer);
        } else {
            actionButton.setBackgroundResource(R.color.grey);
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public EditText getInputView() {
        return inputEditText;
    }

    /**
     * Works only after onCreateView has set actionButton, for example from inside
     * willShowInputFragment.
     */
    public void setPositiveActionButtonVisibility(int visibility) {
        actionButton.setVisibility(visibility);
    }

    /**
     * willShowInputFragment is called on each view creation; onButtonClicked receives the raw
     * text, which may be empty.
     */
    public interface InteractionListener {
        void willShowInputFragment(ZPBuildingZallezoUserInputFragment zpBuildingZallezoUserInputFragment);

        void onButtonClicked(ZPBuildingZallezoUserInputFragment zpBuildingZallezoUserInputFragment, String data);
    }
}
