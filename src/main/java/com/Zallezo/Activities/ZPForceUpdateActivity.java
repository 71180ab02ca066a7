/*
 * Shows an update screen that cannot be backed out of: a header titled "App Update", a message
 * read from the shared config, and a button that opens the app's store listing. The back key and
 * all three header callbacks are overridden to do nothing, so the update button is the screen's
 * only action.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.R;

public class ZPForceUpdateActivity extends FragmentActivity implements ZPHeaderFragment.OnHeaderFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_activity_force_update);

		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(null, null, "App Update");

		FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
		// The header is added only on a fresh start, because after recreation the fragment manager
		// restores the existing header and adding it again would stack a duplicate.
		if (savedInstanceState == null)
			fragTrans.add(R.id.header_layout, headerFragment, null);
		fragTrans.commit();

		// The text comes from the shared config at creation time, so a later change to the config
		// shows up only when the screen is created again.
		String stringToDisplay = ZPConfig.getSharedInstance().getUpdateMessage();
		((TextView) findViewById(R.id.message)).setText(stringToDisplay);

		View updateButtonView = findViewById(R.id.update_button);
		updateButtonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_VIEW on an https link lets the system pick a handler for the listing,
				// such as the store app or a browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.Zallezo"));
				startActivity(browserIntent);
			}
		});
	}

	/**
	 * Leaving out super.onBackPressed is what keeps the activity from finishing on the back key.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	public void onHeaderFragmentLeftItemClicked(View view) {
		// do nothing
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View view) {
		// do nothing
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View view) {
		// do nothing
	}
}
