/*
 * Base for screens that need a signed-in user. Subclasses call initActivity from their own
 * onCreate; it runs the base setup and then builds the side menu drawer when the subclass reports
 * a menu entry. Each onPostResume sends a signed-out user to the login landing screen and
 * otherwise calls the onPostLoginReady hook. Between onStart and onStop, one local receiver
 * handles the upload failure, force update and invalid session actions.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.Zallezo.Adapters.ZPSideMenuAdapter;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPSideMenuActionHandler;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Pictures.ZPPictureUploadModel;
import com.Zallezo.Pictures.ZPPicturesManager;
import com.Zallezo.R;

/**
 * Base class for activities shown after login. Sets up the side menu drawer
 * and handles upload failure, force update and invalid session broadcasts.
 */
public abstract class ZPPostLoginActivity extends ZPBaseActivity
        implements ZPActivityInterface {

    private static final String TAG = "ZPPostLoginActivity";

    private static final String FRAG_DIRECTION = "com.zallezo.frag.direction";
    /**
     * Both stay null on screens without a menu entry, so callers of getDrawer and handleMenuAction
     * must allow for that.
     */
    private ZPSideMenuActionHandler mMenuActionHandler = null;
    private DrawerGarment mDrawer = null;

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.zallezo.uploadfailed":
                    // commitAllowingStateLoss is used because the broadcast can arrive after the
                    // state is saved but before onStop unregisters the receiver, when a plain
                    // commit would throw.
                    if (!isFinishing()) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(UploadFailedDialog.newInstance(intent), "upload_dialog");
                        ft.commitAllowingStateLoss();
                    }
                    break;
                case "com.zallezo.checkforforceupdate":
                    // Only when an update is required does this screen give way to
                    // ZPForceUpdateActivity and finish.
                    if (ZPConfig.getSharedInstance().isAppUpdateRequired()) {
                    	Intent in = new Intent(context,ZPForceUpdateActivity.class);
                    	startActivity(in);
                    	finish();
                    }
                    break;
                case "com.zallezo.invalidsession": {
                    // Goes to the home screen with action "com.zallezo.action.invalidsession". If
                    // that screen is already on top, SINGLE_TOP delivers the intent to it instead
                    // of creating another. This screen is not finished.
                    Intent newIntent = ZPActivityFactory.createActivityIntent(context, "homescreen");
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newIntent.setAction("com.zallezo.action.invalidsession");
                    // The case then falls into default, which only breaks.
                    startActivity(newIntent);

                }
                default:
                    break;
            }
        }
    };

    /**
     * Empty; the subclasses here set themselves up through initActivity instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void initActivity(Bundle savedInstanceState, int containerViewId, ZPActivityInterface childImpl) {
        super.initActivity(savedInstanceState, containerViewId, childImpl);
        setupSideMenu();

    }

    protected void setupSideMenu() {
        // Screens answering false get no drawer, no menu handler and no logo listener.
        if (!getImplementation().hasAppMenuEntry())
            return;
        // The current screen's action id is given to both the handler and the adapter.
        int iActionId = super.getImplementation().getActionId();

        mMenuActionHandler = new ZPSideMenuActionHandler(this, iActionId);

        mDrawer = new DrawerGarment(this, R.layout.zp_sidemenu);
        View v = findViewById(R.id.logo);
        // Layouts without a logo view still get the drawer, only without a tap to toggle it.
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i(TAG, "onClick: ");
                    mDrawer.toggleDrawer();

                }
            });
        }

        // Points are copied into the static ZPConstants field each time a menu is set up, before
        // the adapter is built.
        ZPConstants.zallezoPoints = ZPUserManagerProvider.getUser().getZallezoPoints();
        ZPSideMenuAdapter sideMenuAdapter = new ZPSideMenuAdapter(iActionId);
        ListView sideMenuListView = (ListView) mDrawer.findViewById(R.id.sidemenu_listview);
        sideMenuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Set the value of the side menu adapter to the list
        mMenuActionHandler.setDrawer(mDrawer, sideMenuAdapter);

        sideMenuListView.setOnItemClickListener(mMenuActionHandler);

        sideMenuListView.setAdapter(sideMenuAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Without a session the login landing page replaces this screen; otherwise
     * onPostLoginReady runs.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so a session lost while away sends the user to login.
        if (!ZPUserManagerProvider.getUser().isAuthenticated()) {
            // If the screen is already finishing, nothing is started, so no second login screen
            // opens.
            if (!isFinishing()) {
                startActivity(ZPActivityFactory.createActivityIntent(this, "loginlanding"));
                finish();
            }
            return;
        }
        onPostLoginReady();
    }

    /**
     * Called after each resume of a screen whose user is authenticated.
     */
    protected void onPostLoginReady() {
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with a closed or absent drawer does the screen go
        // back.
        if (getDrawer() != null && getDrawer().isDrawerOpened()) {
            mDrawer.closeDrawer();

        } else
            super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu key toggles the drawer; returning false keeps any options menu from showing.
        if (getImplementation().hasAppMenuEntry()) {
            if (getDrawer() != null)
                mDrawer.toggleDrawer();
        }

        return false;
    }

    public DrawerGarment getDrawer() {
        return mDrawer;
    }

    public void handleMenuAction(int actionId) {
        // Does nothing on screens without a menu entry.
        if (mMenuActionHandler != null)
            mMenuActionHandler.handlePageAction(actionId, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same receiver is registered for three filters. The single unregister in onStop
        // removes all of them, so broadcasts are handled only between onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver,
                new IntentFilter("com.zallezo.uploadfailed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver,
                new IntentFilter("com.zallezo.checkforforceupdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver,
                new IntentFilter("com.zallezo.invalidsession"));

    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
    }

    /**
     * Offers to retry a failed picture upload. Its arguments are the broadcast's extras "zallezo",
     * "uploadModel" and "notif_id". Both buttons cancel the notification with id "notif_id", or 0
     * if that extra is missing.
     */
    public static class UploadFailedDialog extends DialogFragment {

        public static UploadFailedDialog newInstance(Intent intent) {
            UploadFailedDialog uploadFailedDialog = new UploadFailedDialog();
            // The broadcast's extras become the fragment arguments, so they survive re-creation of
            // the dialog.
            uploadFailedDialog.setArguments(intent.getExtras());

            return uploadFailedDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle("Picture upload failed")
                    .setMessage("Upload failed for " + getArguments().getString("zallezo"))
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restarts the upload with the stored ZPPictureUploadModel, then
                            // clears the notification.
                            ZPPicturesManager.getSharedInstance()
                                    .
                                            startUploadService(getActivity(),
                                                    (ZPPictureUploadModel) getArguments().getParcelable("uploadModel"),
                                                    null, false);
                            cancelNotification(getArguments().getInt("notif_id", 0));
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelNotification(getArguments().getInt("notif_id", 0));
                        }
                    }).create();
        }

        private void cancelNotification(int notification_id) {
            ((NotificationManager) getActivity().getSystemService(NOTIFICATION_SERVICE))
                    .cancel(getArguments().getInt("notif_id", 0));
        }
    }
}
