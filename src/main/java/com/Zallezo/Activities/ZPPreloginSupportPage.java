/*
 * Shows a support screen before login with an email chooser, two dial buttons and a way back to
 * the login screen. When the launching intent asks for it, the screen also shows the number passed
 * in the "username" extra. The screen's lifetime is tied to local broadcasts. On each onResume it
 * unregisters its receiver, sends "con.zallezo.login" and only then registers again, so other
 * listeners for that action, such as another open instance of this page, close while this one
 * stays. finish() and onDestroy remove the receiver again.
 */
package com.Zallezo.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.R;

/**
 * Support page shown before login. It closes itself when a local "con.zallezo.login" or
 * "con.zallezo.signup" broadcast arrives.
 */
public class ZPPreloginSupportPage extends FragmentActivity
        implements ZPHeaderFragment.OnHeaderFragmentInteractionListener {

    /**
     * Finishes this page on either of the two actions. It is registered in onResume and
     * unregistered in finish() and onDestroy.
     */
    protected BroadcastReceiver loginSignupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver is only registered with filters for these two actions, so this check
            // passes for everything it gets. The finish() it calls is the override below, which
            // also unregisters the receiver.
            if (intent.getAction().equals("con.zallezo.login")
                    || intent.getAction().equals("con.zallezo.signup")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_preloginsupport);
        // The header is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would stack a second header.
        if (savedInstanceState == null)
            ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container, R.drawable.ic_back, null);

        TextView mTextFullInfo = (TextView) findViewById(R.id.phonenumber_primary_text);

        Bundle extras = getIntent().getExtras();
        // If the "secondaryInfoPresent" extra is "there", the text is hidden but keeps its space.
        // Any other value shows the prelogin text, a space and the "username" extra, for example
        // "<prelogin text> 5550100". If the key is absent, the text keeps its layout default.
        if (extras != null && extras.containsKey("secondaryInfoPresent")) {

            if (extras.getString("secondaryInfoPresent").equals("there")) {
                mTextFullInfo.setVisibility(View.INVISIBLE);
            } else {
                if (extras != null && extras.containsKey("username")) {
                    String phonenumber = extras.getString("username");
                    mTextFullInfo.setText(getString(R.string.prelogin_text) + " " + phonenumber);
                }
            }
        }

        ZPUtils.applyDefaultTypefce(ZPApplication.getContext(), findViewById(android.R.id.content));

        Button emailButton = (Button) findViewById(R.id.email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email chooser only opens when the launching intent carried a "username"
                // extra. Otherwise the tap does nothing.
                if (extras != null && extras.containsKey("username")) {
                    Intent i = ZPActivityFactory.createActivityIntent(ZPPreloginSupportPage.this, "sendsupportemail");

                    // Wrapping the intent in a chooser makes the user pick the handling app on
                    // every tap.
                    startActivity(Intent.createChooser(i, "Send email"));
                }
            }
        });

        Button usContact = (Button) findViewById(R.id.us_contact);
        Button indiaContact = (Button) findViewById(R.id.india_contact);
        usContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZPUtils.dial("+1 555 010 0100");

            }
        });
        indiaContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZPUtils.dial("+91 555 010 0200");

            }
        });

        Button referralcodeButton = (Button) findViewById(R.id.referralcodeButton);
        referralcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the login screen but keeps this page in the back stack, unlike the
                // header's left item, which also finishes it.
                navigateToLoginSignupScreen();
            }
        });

    }

    /**
     * navigate to the Login/Signup screen
     */
    private void navigateToLoginSignupScreen() {
        Intent intent = ZPActivityFactory.createActivityIntent(this,
                "login");
        startActivity(intent);
    }

    public void newUserClicked(View view) {
        // Starts a new instance of this same page through the factory key and closes the current
        // one.
        Intent intent = ZPActivityFactory.createActivityIntent(this,
                "preloginsupportpage");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish() here runs the override, so the receiver is unregistered on the back
        // path too.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // LocalBroadcastManager matches receivers when sendBroadcast is called. Unregistering
        // first keeps this page from catching its own broadcast and closing, and it also stops
        // repeated onResume calls from registering the receiver twice.
        unregisterReceivers();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("con.zallezo.login"));

        registerReceivers();
    }

    @Override
    public void finish() {
        super.finish();
        // Unregistering here means broadcasts that arrive while the page is closing can't call
        // finish() again. onDestroy repeats the call, and LocalBroadcastManager ignores a receiver
        // that is not registered.
        unregisterReceivers();
    }

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    protected void registerReceivers() {
        // The same receiver is registered under two filters. The single unregisterReceiver call
        // below removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginSignupReceiver,
                new IntentFilter("con.zallezo.login"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loginSignupReceiver,
                new IntentFilter("con.zallezo.signup"));
    }

    protected void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSignupReceiver);
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        // The back arrow in the header leads to the login screen and closes this page.
        navigateToLoginSignupScreen();
        finish();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {

    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {

    }
}
