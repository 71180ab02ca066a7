/*
 * Shows the stored notifications and runs the action of any that is tapped or that opened this
 * screen. The list adapter and models come from the shared ZPNotificationManager. Each item goes
 * to a new ZPPushNotificationActionHandler, which calls back here to show progress, ask for
 * confirmation and report the outcome. After a notification not yet acted on is handled without
 * error, its status is written to the server and the local store. onResume and the header refresh
 * button fetch notifications from the server when a network is available.
 */
package com.Zallezo.Activities;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.Notifications.ZPNotificationManager;
import com.Zallezo.Notifications.ZPNotificationModel;
import com.Zallezo.Notifications.ZPNotificationPayload;
import com.Zallezo.Notifications.ZPPushNotificationActionHandler;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPNotificationsActivity extends ZPPostLoginActivity
        implements
        ZPActivityInterface,
        ZPHeaderFragment.OnHeaderFragmentInteractionListener,
        ZPPushNotificationActionHandler.ZPPushNotificationActionHandlingListener {

    /**
     * Launch intents with this action carry a push payload, which onCreate handles.
     */
    public static final String ZP_ACTION_NOTIFICATION = "com.zallezo.action.notification";
    private ZPNotificationManager mNotificationsMgr = ZPNotificationManager.getSharedInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.zp_activity_notifications, this);

        ZPHeaderFragment headerFrag = ZPHeaderFragment.newInstance(
                R.drawable.ic_back,
                R.drawable.ic_refresh_white,
                "Notifications"
        );

        // On recreation the fragment manager restores the header, so adding it again would stack a
        // second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.header_layout, headerFrag).commit();

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_grey)));
        // A 1 pixel divider, set after setDivider.
        listView.setDividerHeight(Math.round(1));
        listView.setAdapter(mNotificationsMgr.getAdapter(this));
        listView.setEmptyView(getEmptyView());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions with no model are ignored.
                ZPNotificationModel notificationModel =
                        mNotificationsMgr.getModelAtIndex(ZPNotificationsActivity.this, position);

                if (notificationModel == null) {
                    return;
                }

                handlePushNotificationAndUpdateStatusToServerAndLocalDB(notificationModel);
            }
        });


        // Cancel all notifications posted by us.
        NotificationManager notifMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Opening this screen clears every notification this app has posted in the status bar.
        notifMgr.cancelAll();

        // Deal with notifications if required.
        String notificationAction = getIntent().getAction();
        // The null savedInstanceState check handles the push once, not again on recreation.
        if (savedInstanceState == null && notificationAction != null && notificationAction.equals(ZPNotificationsActivity.ZP_ACTION_NOTIFICATION)) {
            try {
                // The payload is JSON in the "com.parse.Data" extra; a parse error is only logged,
                // and no notification is handled.
                JSONObject data = new JSONObject(getIntent().getStringExtra("com.parse.Data"));
                ZPNotificationPayload payload = new ZPNotificationPayload(data);
                ZPNotificationModel notificationModel = mNotificationsMgr.createNotificationModelFromPayload(payload);
                handlePushNotificationAndUpdateStatusToServerAndLocalDB(notificationModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs on every creation, recreation included, unlike the push handling above.
        mNotificationsMgr.updateFailedNotificationsToServer(this);
    }

    /**
     * This activity is both the handler's context and its listener, so progress and results come
     * back through the methods below.
     */
    private void handlePushNotificationAndUpdateStatusToServerAndLocalDB(ZPNotificationModel notificationModel) {
        ZPPushNotificationActionHandler pushNotificationActionHandler =
                new ZPPushNotificationActionHandler(this);

        pushNotificationActionHandler.handleNotification(notificationModel, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress dialog is shown only when nothing is cached yet; otherwise the list
        // refreshes quietly.
        boolean showProgressIfRequired = mNotificationsMgr.count(this) == 0;
        fetchAndApplyNotificationsFromServer(showProgressIfRequired);
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {
        fetchAndApplyNotificationsFromServer(true);
    }

    private void fetchAndApplyNotificationsFromServer(boolean showProgressIfRequired) {
        // When offline, a toast is shown and no fetch or progress starts.
        if (!ZPDeviceInfo.isConnectedToNetwork(this)) {
            Toast.makeText(this, getResources().getString(R.string.err_nw_not_connected), Toast.LENGTH_LONG).show();
            return;
        }

        if (showProgressIfRequired) {
            showCancelableProgressDialog(null);
        }

        mNotificationsMgr.fetchAndApplyNotificationsFromServer(this, new ZPNotificationManager.ZPFetchAndApplyNotificationsCallback() {
            @Override
            public void onFetchAndApplyCompleted(Exception error) {
                // Dismisses only a progress dialog it showed, whether or not the fetch failed; the
                // error is not read.
                if (showProgressIfRequired) {
                    dismissProgressDialog();
                }
            }
        });
    }

    private View getEmptyView() {
        View emptyView = findViewById(R.id.empty_view);
        TextView tvMain = (TextView) emptyView.findViewById(R.id.text);
        tvMain.setText(R.string.msg_empty_notifications);

        return emptyView;
    }

    // ZPPushNotificationActionHandlingListener methods
    @Override
    public void willStartHandlingNotification() {
        // Stays up until didHandlePushNotification dismisses it.
        showProgressDialog(null);
    }

    @Override
    public void showNotificationConfirmationDialog(String title, String message, DialogInterface.OnClickListener listener) {
        ZPAlertHelper.showConfirmationDialog(this, title, message, listener);
    }

    @Override
    public void didHandlePushNotification(ZPNotificationModel notificationModel, Exception error) {
        dismissProgressDialog();
        if (error == null) {
            // Update the status to server if not acted already.
            if (!notificationModel.isActed()) {
                // A notification already acted on is not reported again.
                mNotificationsMgr.updateNotificationStatusToServerAndLocalDB(this, notificationModel, null);
            }
        } else {
            // Any handling error shows the download failure message.
            showConfirmationDialog(R.string.err_zallezo_download_failed, R.string.btn_ok, null);
        }
    }

    // ZPActivityInterface
    @Override
    public int getActionId() {
        return 0;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View v) {
        // Nothing to do for now
    }

    @Override
    public void onLocalBroadcast(Intent intent) {
        // Nothing to do for now
    }
}
