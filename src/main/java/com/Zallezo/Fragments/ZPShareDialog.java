/*
 * Shows a dialog with no title bar, built from a ZPZallezoModel that newInstance stores in plain
 * fields. The two fixed buttons each call the host's listener and then dismiss the dialog.
 * onResume rebuilds the row of predefined share options every time the dialog resumes, with this
 * dialog as their selection listener. A chosen option goes to a ZPDefaultShareOptionHandler built
 * with the model, whose completion callback closes the dialog.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.InAppSharing.ZPDefaultShareOptionHandler;
import com.Zallezo.InAppSharing.ZPOnShareOptionSelectedListener;
import com.Zallezo.InAppSharing.ZPShareOption;
import com.Zallezo.InAppSharing.ZPShareOptionHelper;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;

import java.util.List;

/**
 * Dialog offering share via Zallezo, the system share sheet, or predefined share options. The
 * hosting Activity must implement OnInteractionListener.
 */
public class ZPShareDialog extends DialogFragment implements View.OnClickListener, ZPOnShareOptionSelectedListener {

    private OnInteractionListener mListener;
    private String mMessage;
    private String mZallezoUrl;
    private ZPZallezoModel mZallezoModel;

    public ZPShareDialog() {
    }

    public static ZPShareDialog newInstance(final ZPZallezoModel zallezo) {
        // zallezo must be non-null. The values go into fields, not the arguments Bundle.
        final ZPShareDialog fragment = new ZPShareDialog();
        fragment.mMessage = ZPUtils.prepareShareText(zallezo);
        fragment.mZallezoUrl = zallezo.getURLString();
        fragment.mZallezoModel = zallezo;
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.zp_fragment_share_dialog, container, false);
        // Requested before the dialog window receives its content, which is when a window feature
        // has to be set, so the title bar is dropped.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView.findViewById(R.id.share_via_zallezo).setOnClickListener(this);
        rootView.findViewById(R.id.more_share_options).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early when detached; otherwise getView is non-null because onCreateView has
        // already returned the view.
        if (getActivity() == null) return;
        // The options are fetched and put into the container again on each resume.
        final List<ZPShareOption> options = ZPShareOptionHelper.getPredefinedShareOptions(getActivity(), false);
        final ViewGroup optionsContainer = (ViewGroup) getView().findViewById(R.id.other_share_options);
        ZPShareOptionHelper.populateShareOptions(getActivity(), options, optionsContainer, true, this);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(final View v) {
        // Each button notifies the host before dismissing; any other id is ignored.
        switch (v.getId()) {
            case R.id.share_via_zallezo:
                mListener.onShareViaZallezoSelected();
                dismiss();
                break;
            case R.id.more_share_options:
                mListener.onShowSystemShare();
                dismiss();
                break;
        }
    }

    @Override
    public void onShareOptionSelected(final ZPShareOption shareOption) {
        final ZPDefaultShareOptionHandler.ZPOnShareCompletedListener listener = new ZPDefaultShareOptionHandler.ZPOnShareCompletedListener() {
            @Override
            public void onShareCompleted(final ZPShareOption option, final Exception shareException) {
                ZPShareDialog.this.dismiss();
            }
        };
        // When the fragment is detached, no handler is created and the selection is dropped.
        if(getActivity() != null) {
            final ZPDefaultShareOptionHandler handler = new ZPDefaultShareOptionHandler(getActivity(), mZallezoModel, listener);
            handler.onShareOptionSelected(shareOption);
        }
    }

    public interface OnInteractionListener {
        void onShareViaZallezoSelected();
        void onShowSystemShare();
    }

}
