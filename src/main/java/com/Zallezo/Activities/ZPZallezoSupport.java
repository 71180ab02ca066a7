/*
 * Support screen with a back header and buttons that either dial one of two fixed numbers through
 * ZPUtils.dial or open an email chooser around the intent ZPActivityFactory builds for
 * "sendsupportemail". onCreate adds the header only on a fresh start, because the FragmentManager
 * restores it after recreation, and the header's back item closes the activity directly.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.R;

public class ZPZallezoSupport
        extends ZPPostLoginActivity implements ZPActivityInterface,
        ZPHeaderFragment.OnHeaderFragmentInteractionListener {

    @Override
    public int getActionId() {
        // Same action id as ZPZallezoSupportAndFeedback.
        return 6;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return true;
    }

    @Override
    public void onLocalBroadcast(Intent intent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.zp_support, this);
        if (savedInstanceState == null)
            ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container, R.drawable.ic_back, null);

    }

    /**
     * Chooses by the clicked view's id; ids other than these three do nothing.
     */
    public void onButtonClicked(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.india_contact:
                ZPUtils.dial("+91 555 555 0100");
                break;

            case R.id.us_contact:
                ZPUtils.dial("+1 555 555 0100");
                break;

            case R.id.email:
                Intent emailIntent = ZPActivityFactory.createActivityIntent(this, "sendsupportemail");
                // Wrapped in a chooser so the system shows an app picker instead of handing the
                // intent straight to a default handler.
                Intent chooser = Intent.createChooser(emailIntent, "Send email");
                startActivity(chooser);
                break;
        }
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        finish();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {

    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View v) {

    }
}
