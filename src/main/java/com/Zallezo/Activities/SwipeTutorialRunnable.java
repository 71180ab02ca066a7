/*
 * Runs the swipe tutorial once on the UI thread. It opens the left menu of the list's first
 * visible row, shows the tutorial view, and records the showing in both the home screen's flag and
 * the swipetutorialShown preference. It then cancels its timer whether or not a row with gesture
 * handling was there, so the tutorial is tried only once per timer.
 */
package com.Zallezo.Activities;

import android.view.View;
import android.widget.ListView;

import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.CustomComponents.ZPZallezoStrip;

import java.util.Timer;

class SwipeTutorialRunnable implements Runnable {
    ListView listView;
    View tutorialView;
    Timer timer;
    ZPHomeScreen2 homeScreen;

    @Override
    public void run() {
        ZPZallezoStrip deleteListViewItem = (ZPZallezoStrip) listView.getChildAt(0);// MESSES UP IF LIST IS SCROLLED
        if (deleteListViewItem != null && deleteListViewItem.hasGestureHandling()) {
            deleteListViewItem.openLeftMenu();
            homeScreen.mIsSwipeTutorialShown = true;
            tutorialView.setVisibility(View.VISIBLE);
            ZPPreferences.putBoolean("swipetutorialShown", true);
        }
        timer.cancel();
    }
}
