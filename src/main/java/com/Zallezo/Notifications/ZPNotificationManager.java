/*
 * Ties the server, the local notification table and the list adapter together through a lazily
 * created singleton. A fetch asks the server for notifications after the stored
 * "lastNotificationSync" time, saves them with the batch insert, and then moves that time forward.
 * Marking a notification acted writes it locally first and then to the server, and acted rows
 * whose server update was not recorded can be sent again. The adapter is cached and rebuilt from
 * the database whenever the helper's local broadcast arrives, so writes appear without a manual
 * refresh. reset clears the table, the sync time and the cached adapter.
 */
package com.Zallezo.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Core.Server.ZPZippprServerConverter;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZPNotificationManager {
    public interface ZPUpdateNotificationCallback{
        void onNotificationUpdated(ZPNotificationModel model, Exception e);
    }

    public interface ZPFetchAndApplyNotificationsCallback{
        void onFetchAndApplyCompleted(Exception e);
    }

    private ZPNotificationAdapter mAdapter;
    private ZPUserManagerInterface mUserMgr;

    //Initializer to have lazy loading
    private static ZPNotificationManager sInstance;

    private ZPNotificationManager()
    {
        mUserMgr = ZPUserManagerProvider.getUser();
        // Field initializers run before the constructor body, so mLocalBroadcastReceiver is
        // already set when it is registered here. Registration happens once, when the singleton is
        // created.
        LocalBroadcastManager.getInstance(ZPApplication.getContext())
                .registerReceiver(mLocalBroadcastReceiver,
                        new IntentFilter("com.zallezo.notifupdated"));
    }

    public static ZPNotificationManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPNotificationManager();
        }
        return sInstance;
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && action.equals("com.zallezo.notifupdated")){
                reloadAdapter(context);
            }
        }

    };

    /**
     * The context of the first call is kept by the adapter; later contexts are ignored while the
     * adapter stays cached.
     */
    public ZPNotificationAdapter getAdapter(Context context){
        if (null == mAdapter){
            mAdapter = new ZPNotificationAdapter(context, getAllNotificationsFromLocalDB(context));
        }
        return mAdapter;
    }

    /**
     * Builds the adapter if needed, so the count is capped by getAllNotifications at 100.
     */
    public int count(Context context){
        return getAdapter(context).getCount();
    }

    /**
     * -1 marks a database failure, which keeps it apart from a real count of 0.
     */
    public int unreadCount(Context context){
        try {
            return ZPNotificationDBHelper.getSharedInstance(context).getUnreadCount();
        }
        catch (Exception e){
            return -1;
        }
    }

    public ZPNotificationModel getModelAtIndex(Context context, int index){
        return getAdapter(context).getItem(index);
    }

    /**
     * Reloads the whole list, the 100 newest rows, not just the changed rows.
     */
    private void reloadAdapter(Context context){
        getAdapter(context).updateAdapterData(getAllNotificationsFromLocalDB(context));
    }

    /**
     * After reset, the next getAdapter call builds a new adapter, and the next fetch starts from
     * Date(0).
     */
    public void reset(Context context){
        ZPNotificationDBHelper.getSharedInstance(context).deleteAllNotifications();
        ZPPreferences.remove("lastNotificationSync");
        mAdapter = null;
    }

    public void fetchAndApplyNotificationsFromServer(final Context context, final ZPFetchAndApplyNotificationsCallback callback) {
        // An unauthenticated user gets an error through the callback at once, and no request is
        // made.
        if (!mUserMgr.isAuthenticated()){
            if (callback != null){
                callback.onFetchAndApplyCompleted(new Exception("Invalid user"));
            }
            return;
        }

        Date fetchAfterDate;

        if (!ZPPreferences.contains("lastNotificationSync")){
            // With no stored sync time the fetch starts at the epoch, asking for everything.
            fetchAfterDate = new Date(0);
        }
        else {
            long dateInMillis = ZPPreferences.getLong("lastNotificationSync");
            fetchAfterDate = new Date(dateInMillis);
        }

        ZPZallezoRestAPIProvider.getSharedInstance().fetchNotificationsAfterParticularDate(context, 50, fetchAfterDate,
                new ZPZallezoRestAPIInterface.FetchNotificationsCallback() {
            @Override
            public void onFetchCompleted(Object notifications, ZPException error) {
                if (error == null){
                    final List<ZPNotificationModel> models = new ArrayList<ZPNotificationModel>();
                    JSONArray notificationsJson = (JSONArray) notifications;
                    for (int i = 0; i < notificationsJson.length(); i++)
                    {
                        ZPNotificationModel model = null;
                        // One item that fails to convert ends the whole fetch; nothing from this
                        // response is saved.
                        try {
                            model = ZPZippprServerConverter.createNotificationModel(notificationsJson.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null){
                                callback.onFetchAndApplyCompleted(e);
                            }
                            return;
                        }
                        models.add(model);
                    }

                    ZPNotificationDBHelper.getSharedInstance(context).addNotifications(models, new ZPNotificationDBHelper.ZPAddNotificationsCallback() {
                        @Override
                        public void onNotificationsAdded(Exception error) {
                            if (error == null){
                                // The stored time becomes the first model's creation time, and the
                                // next fetch starts after it. An empty response leaves the stored
                                // time unchanged.
                                if (models.size() > 0){
                                    ZPPreferences.putLong("lastNotificationSync",
                                            models.get(0).getCreatedAt().getTime());
                                }

                                if (callback != null){
                                    callback.onFetchAndApplyCompleted(null);
                                }
                            }
                            else if (callback != null){
                                callback.onFetchAndApplyCompleted(error);
                            }
                        }
                    });
                }
                else {
                    if (callback != null){
                        callback.onFetchAndApplyCompleted(error);
                    }
                }
            }
        });
    }

    /**
     * Any database failure yields an empty list, so the adapter always gets a non-null list.
     */
    private List<ZPNotificationModel> getAllNotificationsFromLocalDB(Context context){
        List<ZPNotificationModel> models;
        try {
            models = ZPNotificationDBHelper.getSharedInstance(context).getAllNotifications();
        }
        catch (Exception e){
            models = new ArrayList<ZPNotificationModel>();
        }

        return models;
    }


    /**
     * On server success the returned model is flagged as updated in the local table; a local
     * failure there is only logged, and the callback still receives the server's result.
     */
    private void updateNotificationStatusAsActedToServer(final Context context, final ZPNotificationModel model, final ZPUpdateNotificationCallback callback) {
        ZPZallezoRestAPIProvider.getSharedInstance().updateNotificationStatusAsActedToServer(context, model,
                new ZPZallezoRestAPIInterface.UpdateNotificationCallback() {
            @Override
            public void onNotificationUpdated(ZPNotificationModel updatedModel, ZPException error) {
                if (error == null){
                    try{
                        ZPNotificationDBHelper.getSharedInstance(context).onUpdateToServerSuccess(updatedModel);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (callback != null){
                    callback.onNotificationUpdated(updatedModel, error);
                }
            }
        });
    }

    /**
     * The local write comes first, and any exception from it is swallowed so that the server call
     * is still made.
     */
    public void updateNotificationStatusToServerAndLocalDB(Context context, final ZPNotificationModel model, final ZPUpdateNotificationCallback callback) {
        try{
            ZPNotificationDBHelper.getSharedInstance(context).updateNotificationStatus(model);
            //Call will send broadcast which will automatically reload Adapter.
        }
        catch (Exception e){
        }
        updateNotificationStatusAsActedToServer(context, model, callback);
    }


    /**
     * Sends each acted but unflagged row with no callback; each success flags its own row through
     * updateNotificationStatusAsActedToServer. A failing query is swallowed.
     */
    public void updateFailedNotificationsToServer(Context context){
    	try{
        	List<ZPNotificationModel> failedModels = ZPNotificationDBHelper.getSharedInstance(context).getAllNotificationsWhichAreNotUpdatedToServer();
        	for(ZPNotificationModel model : failedModels){
        		updateNotificationStatusAsActedToServer(context, model, null);
        	}
        	
        }
        catch (Exception e){
        }
    }
    
    /**
     * Builds a "received" model from a push payload, with the current time as its creation time;
     * it is not saved here.
     */
    public ZPNotificationModel createNotificationModelFromPayload(ZPNotificationPayload payload){
        ZPNotificationModel model = new ZPNotificationModel();
        model.setObjectId(payload.getObjectId());
        model.setCreatedAt(new Date());
        model.setNotificationPayload(payload);
        model.setStatus("received");
        return model;
    }
}
