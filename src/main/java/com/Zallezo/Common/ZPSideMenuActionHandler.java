/*
 * Routes side-menu taps to screens. A drawer list sends each item's id to handlePageAction, which
 * maps page ids to intents and closes the drawer. It then starts the screen from the current
 * activity and finishes that activity unless it is ZPHomeScreen2. setDrawer registers this object
 * for drawer callbacks, and each opening of the drawer refreshes the menu adapter.
 */
package com.Zallezo.Common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.Zallezo.Activities.DrawerGarment;
import com.Zallezo.Activities.ZPHomeScreen2;
import com.Zallezo.Activities.ZPInviteFriends;
import com.Zallezo.Activities.ZPSignupPage;
import com.Zallezo.Activities.ZPViewProfile;
import com.Zallezo.Activities.ZPZallezoStoreActivity;
import com.Zallezo.Activities.ZPZallezoSupportAndFeedback;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class ZPSideMenuActionHandler
	implements AdapterView.OnItemClickListener, DrawerGarment.IDrawerCallbacks {
	
	private HashMap<Integer, Activity> mOptionsMap = null;
	/**
	 * The page id of the screen hosting this menu; tapping that page only closes the drawer.
	 */
	private int mOption = -1;
	private Activity mActivity = null;
	private DrawerGarment mDrawer = null;
	private BaseAdapter mSideMenuAdapter = null;
    /**
     * Fetched once, at construction; isAnonymous is asked on it at tap time.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
	
	public ZPSideMenuActionHandler(Activity currentActivity, int selectedOption) {
		mActivity = currentActivity;
		mOption = selectedOption;
		mOptionsMap = new HashMap<>();
	}
	
	public void setDrawer(DrawerGarment drawer, BaseAdapter sideMenuAdapter) {
		mDrawer = drawer;
		mSideMenuAdapter = sideMenuAdapter;

		// setDrawer must run before the drawer first opens, since onDrawerOpened uses the adapter
		// stored here.
		mDrawer.setDrawerCallbacks(this);
	}
	
	public void setActivityForOption(Activity activity, int option) {
		mOptionsMap.put(option, activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the row id, not its position, so the adapter's getItemId must return the page ids
		// handled below.
		handlePageAction((int)id, null);
	}

	public void handlePageAction(int pageID, JSONObject data){
		Intent myIntent = null;


		// When pageID equals mOption, the switch is skipped and myIntent stays null. The drawer
		// then closes and nothing starts, as for a tap on page 1 from the screen that set mOption
		// to 1.
		if (pageID != mOption) {
			switch (pageID) {
                case 0:
                    // Profile, or sign up for anonymous users
                    if (!mUser.isAnonymous()) {
                        myIntent = new Intent(getContext(), ZPViewProfile.class);
                    } else {
                        myIntent = new Intent(getContext(), ZPSignupPage.class);
                    }
                    break;
                case 1:
                    // Invite friends
                    myIntent = new Intent(getContext(), ZPInviteFriends.class);
                    break;
                case 6:
                    myIntent = new Intent(getContext(), ZPZallezoSupportAndFeedback.class);
                    break;
                case 7:
                    // Store listing, falling back to the web page when no market app is installed
                    String appPackageName = getContext().getPackageName();
                    try {
                        // Launched through the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK. If no app handles the market scheme, the catch
                        // opens the web link instead.
                        myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(myIntent);
                    } catch (ActivityNotFoundException anfe) {
                        myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(myIntent);
                    }
                    // Already started here, so it is not started again below.
                    myIntent = null;
                    break;
                case 54:
                    myIntent = new Intent(getContext(), ZPHomeScreen2.class);
                    // Pages 54 and 56 both reopen ZPHomeScreen2 with this action, passing their
                    // page id in the "pagetoopen" extra.
                    myIntent.setAction("com.zallezo.action.openpage");
                    myIntent.putExtra("pagetoopen", 54);
                    break;
                case 55:
                    myIntent = new Intent(getContext(), ZPZallezoStoreActivity.class);
                    break;
                case 56:
                    myIntent = new Intent(getContext(), ZPHomeScreen2.class);
                    myIntent.setAction("com.zallezo.action.openpage");
                    myIntent.putExtra("pagetoopen", 56);
                    break;
                default:
                    // Unknown ids return before the drawer is closed, so it stays open.
                    return;
            }


        }

		if (mDrawer != null) {
			mDrawer.closeDrawer(false);
		}
		if (myIntent != null) {
			mActivity.startActivity(myIntent);
            // Exact class comparison, so only a ZPHomeScreen2 instance stays alive. Any other
            // screen, even a subclass of it, is finished after launching the next one.
            if (mActivity.getClass() != ZPHomeScreen2.class) {
                mActivity.finish();
            }
		}

	}
	
	protected Context getContext() {
		return ZPApplication.getContext();
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void onDrawerClosed() {
	}

	@Override
	public void onDrawerOpened() {
		// Refresh the menu each time the drawer opens
		mSideMenuAdapter.notifyDataSetChanged();
	}
}
