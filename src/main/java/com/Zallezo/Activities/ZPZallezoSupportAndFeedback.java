/*
 * Two-tab screen, support first and feedback second, in a ViewPager fed by the inner
 * ViewPagerAdapter, and the fragments' buttons call back into this activity. Support callbacks
 * dial a number or open an email chooser. The feedback callback sends subject and description
 * through the user manager, shows a progress dialog until the reply arrives, and closes the screen
 * only on success. Tab headers are custom views from getTabView, whose title and icon arrays are
 * indexed in the order the fragments were added.
 */
package com.Zallezo.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPFeedbackFragment;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPSupportFragment;
import com.Zallezo.R;

import java.util.ArrayList;
import java.util.List;

public class ZPZallezoSupportAndFeedback extends ZPPostLoginActivity implements ZPActivityInterface,
        ZPFeedbackFragment.OnFragmentInteractionListener, ZPHeaderFragment.OnHeaderFragmentInteractionListener,
        ZPSupportFragment.OnFragmentInteractionListener {

    @Override
    public int getActionId() {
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
        super.initActivity(savedInstanceState, R.layout.zp_activity_support_feedback, this);

        // The header is added only on a fresh start; after recreation the FragmentManager brings
        // it back.
        if (savedInstanceState == null) {
            ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(R.drawable.ic_back, null, "Support/Feedback");
            getSupportFragmentManager().beginTransaction().add(R.id.header_layout, headerFragment).commit();
        }

        // The pager, adapter and tab views are rebuilt on every create, recreation included, and
        // FragmentPagerAdapter first looks for pages the FragmentManager already holds, so
        // restored fragments are reused rather than the new ones.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // With only two pages, a limit of 1 keeps both in memory, so neither page's view is
        // destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(1);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        // Add order fixes positions: 0 is support and 1 is feedback, matching the entries in
        // tabTitles and imageResId.
        adapter.addFragment(new ZPSupportFragment());
        adapter.addFragment(new ZPFeedbackFragment());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Must follow setupWithViewPager, which creates one tab per adapter page; before that call
        // there are no tabs to give custom views.
        for (int i=0; i<tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {

    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View v) {

    }

    // Support Fragment interface method implementation
    @Override
    public void onContactButtonClicked(String phoneNumber) {
        ZPUtils.dial(phoneNumber);
    }

    // Support Fragment interface method implementation
    @Override
    public void onEmailButtonClicked() {
        Intent emailIntent = ZPActivityFactory.createActivityIntent(this, "sendsupportemail", null);
        Intent chooser = Intent.createChooser(emailIntent, "Send email...");
        startActivity(chooser);
    }

    // Feedback Fragment interface method implementation
    @Override
    public void onFeedbackButtonClicked(String subject, String description) {
        // Shown before the request starts and dismissed inside the callback, so it covers the
        // whole network round trip.
        super.showProgressDialog(getString(R.string.loadingmsg_sending));

        ZPUserManagerProvider.getUser().sendFeedback(this, subject, description, new ZPUserManagerInterface.OnSendFeedbackCompletionListener() {
            @Override
            public void onRequestCompleted(ZPException ex) {
                // Dismissed on both outcomes before any toast appears.
                dismissProgressDialog();
                if (ex == null) {
                    Toast.makeText(ZPZallezoSupportAndFeedback.this, R.string.success_feedback_updated, Toast.LENGTH_SHORT).show();
                    finish(); // Finish activity if feedback was successfully sent
                } else {
                    // On failure the activity stays open with the form, so the user can send
                    // again.
                    Toast.makeText(ZPZallezoSupportAndFeedback.this, R.string.err_update_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Feedback Fragment interface method implementation
    @Override
    public void onCancelButtonClicked() {
        finish();
    }

    /**
     * Holds its fragments in a plain list, so getCount and getItem reflect exactly what
     * addFragment received, in that order.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final Context mContext;
        private List<Fragment> mFragments;
        /**
         * Two entries each, read by getTabView at the tab's position; for example position 1 gets
         * "FEEDBACK" and the feedback icon, so each added page needs a matching entry here.
         */
        private String[] tabTitles = {"HELP/SUPPORT", "FEEDBACK"};
        private int[] imageResId = {R.drawable.ic_support_white, R.drawable.ic_feedback};

        public ViewPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
            mFragments = new ArrayList<Fragment>();
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public View getTabView(int position) {
            // Inflated without a parent; the TabLayout takes over the view when it is set as a
            // tab's custom view.
            View tabView = LayoutInflater.from(mContext).inflate(R.layout.zp_tablayout_tab, null);

            TextView tv = (TextView)tabView.findViewById(R.id.text);
            tv.setText(tabTitles[position]);
            // Resources come from the enclosing activity, which this non-static inner class can
            // reach.
            tv.setTextColor(getResources().getColor(R.color.white));
            ZPTypeface.apply("RobotoCondensed-Regular", tv);

            ImageView imageView = (ImageView)tabView.findViewById(R.id.icon);
            imageView.setImageResource(imageResId[position]);
            return tabView;
        }
    }

}
