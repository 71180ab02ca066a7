/*
 * Click listener that closes the swipe tutorial by calling hideSwipeTutorial on the home screen it
 * holds.
 */
package com.Zallezo.Activities;

import android.view.View;

class SwipeTutorialDismissListener implements View.OnClickListener {
    ZPHomeScreen2 homeScreen;

    @Override
    public void onClick(View v) {
        homeScreen.hideSwipeTutorial();
    }
}
