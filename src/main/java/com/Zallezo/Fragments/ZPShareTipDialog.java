/*
 * Shows a tip dialog whose congrats section, tip section, title and message are set through the
 * four setters. onCreateView reads those fields once while building the view, so the setters
 * belong before the dialog is shown. onSaveInstanceState keeps the fields across recreation, and
 * restoring falls back to the current field values when a key is absent. The OK button dismisses
 * the dialog.
 */
package com.Zallezo.Fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.R;

public class ZPShareTipDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The congrats section starts at the layout's own visibility and the tip section starts shown.
     */
    boolean congratsVisible = false;
    boolean shareTipVisible = true;
    String messageText = null;
    String titleText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Each restore uses the current field as its default, so a missing key leaves that
            // field unchanged.
            congratsVisible = savedInstanceState.getBoolean("congratsVisible", congratsVisible);
            shareTipVisible = savedInstanceState.getBoolean("shareTipVisible", shareTipVisible);
            messageText = savedInstanceState.getString("messageText", messageText);
            titleText = savedInstanceState.getString("titleText", titleText);
        }
        final View rootView = inflater.inflate(R.layout.zp_share_tip, container, false);
        rootView.findViewById(R.id.ok_button).setOnClickListener(this);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout's visibility is only changed away from its default: congrats made visible, or
        // the tip removed with GONE.
        if(congratsVisible) rootView.findViewById(R.id.congrats_layout).setVisibility(View.VISIBLE);
        if(!shareTipVisible) rootView.findViewById(R.id.share_tip_layout).setVisibility(View.GONE);

        // A null message or title keeps the text already in the layout.
        if(messageText != null) {
            ZPUtils.setText((ViewGroup) rootView, R.id.text, messageText);
        }

        if(titleText != null) {
            ZPUtils.setText((ViewGroup) rootView, R.id.title, titleText);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("congratsVisible", congratsVisible);
        outState.putBoolean("shareTipVisible", shareTipVisible);
        outState.putString("messageText", messageText);
        outState.putString("titleText", titleText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                dismiss();
                break;
        }
    }

    /**
     * Takes effect only when the view is next built, so a call after the dialog is showing changes
     * nothing on screen.
     */
    public void showCongratsMessage(boolean visible) {
        congratsVisible = visible;
    }

    public void showShareTip(boolean visible){
        shareTipVisible = visible;
    }

    public void setMessage(String message) {
        messageText = message;
    }

    public void setTitle(String title) {
        titleText = title;
    }
}
