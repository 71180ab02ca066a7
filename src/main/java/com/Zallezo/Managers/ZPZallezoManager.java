/*
 * Keeps one process-wide facade over the local zallezo data store, the user-manager restore call,
 * the subscriptions service and the REST API, all reached through the application context. Reads
 * and single-item edits go straight to the data store. Adding to favorites or recents mirrors the
 * change to the subscriptions when the store reports success, and removing favorites or recents
 * updates them as well. Restoring first asks the user manager for the personal, received and
 * favorite lists, then hands them to a background task that wipes the store and refills it, and
 * finally reports back through listener callbacks. Two flags record whether a restore is running,
 * and callers read them through isRestoringState and isRestoringPersonalZipprs.
 */
package com.Zallezo.Managers;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Datastore.ZPDataStoreInterface;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.User.ZPSubscriptions;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Model.ZPZallezoModel;

import java.util.List;

/**
 * Holds no cached zallezo data of its own; every query and edit is forwarded to the data store on
 * each call, so results reflect the store at that moment.
 */
public class ZPZallezoManager {
    private static final String TAG = ZPZallezoManager.class.getSimpleName();
    private static final boolean DEBUG = ZPBuildConfig.isDebugMode();
    /**
     * Created lazily by getSharedInstance and kept for the life of the process.
     */
    private static ZPZallezoManager sInstance = null;

    /**
     * Resolved once when the singleton is constructed, so a later provider change is not seen
     * through this field; delete(model) instead asks the provider anew for the current user.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    private ZPSubscriptions mSubscriptions = ZPSubscriptions.getSharedInstance();

    /**
     * Set true at the start of either restoreState overload, and set false once the fetch fails or
     * the state has been applied, before the last callback runs.
     */
    private boolean mIsRestoring = false;
    /**
     * Set true only by the listener-based restoreState; cleared on its fetch error, or in
     * finishApplying, which clears it only when the task has a callback.
     */
    private boolean mIsRestoringPersonalZipprs = false;
    private ZPDataStoreInterface mDataStore = ZPDataStoreProvider.getDefaultDataStore();

    /**
     * Private so the only instance is the one built by getSharedInstance.
     */
    private ZPZallezoManager(){
        // Cannot instantiate
    }

    /**
     * Synchronized so two threads calling at once cannot each construct an instance.
     */
    public synchronized static ZPZallezoManager getSharedInstance(){
        if(sInstance != null){
            return sInstance;
        }

        sInstance = new ZPZallezoManager();

        return sInstance;
    }


    /* ************************** START: Zallezo Manager Delegate ****************************** */

    public void reset(){
        ZPDataStoreInterface dataStore = mDataStore;
        // Removes every stored zallezo of all types; the background apply step starts with the
        // same call.
        dataStore.deleteAllZipprs(ZPApplication.getContext());
    }

    /**
     * May return null when the store holds no model for the code.
     */
    @Nullable
    public ZPZallezoModel getModel(String givenZallezoCode){
        return mDataStore.getZallezoModel(ZPApplication.getContext(),
                givenZallezoCode);
    }

    public int getZipprsCount(){
        return mDataStore.getPersonalZipprsCount(ZPApplication.getContext());
    }

    public int getZipprsCountByType(ZPConstants.Types zallezoType){
        return mDataStore.getZipprsCountByType(ZPApplication.getContext(),
                zallezoType);
    }

    /**
     * Uses the same personal-count query as getZipprsCount, so both return the same number.
     */
    public int getZipprsCountOfOwnedZallezo(){
        return mDataStore.getPersonalZipprsCount(ZPApplication.getContext());
    }

    public List<String> getAllZallezoCodes() {
        return mDataStore.getAllZallezoCodes(ZPApplication.getContext());
    }

    public List<String> getZallezoCodesByType(ZPConstants.Types zallezoType) {
        return mDataStore.getZallezoCodesByType(ZPApplication.getContext(), zallezoType);
    }
    
    public boolean isZallezoExists(String zallezoCode, ZPConstants.Types zallezoType){
        return mDataStore.isZallezoExists(ZPApplication.getContext(), zallezoCode, zallezoType);
    }

    public boolean isZallezoExists(String zallezoCode){
        return mDataStore.isZallezoExists(ZPApplication.getContext(), zallezoCode);
    }

    /**
     * Uppercases the code before the lookup, so "ab12" and "AB12" match the same recent entry; a
     * null code throws NullPointerException.
     */
    public boolean isZallezoInRecents(String zallezoCode){
        return isZallezoExists(zallezoCode.toUpperCase(), ZPConstants.Types.RecentZallezo);
    }

    /**
     * Uppercased like the recents check before asking for a favorite entry.
     */
    public boolean isZallezoFavorited(String zallezoCode){
        return isZallezoExists(zallezoCode.toUpperCase(), ZPConstants.Types.FavoriteZallezo);
    }

    public boolean addToPersonal(ZPZallezoModel model) {
        return addByType(model, ZPConstants.Types.MyZallezo);
    }

    /**
     * The subscription is updated only when the store's favorite toggle reports success, and it is
     * passed a null callback, so its outcome is not observed here.
     */
    public boolean addToFavorites(ZPZallezoModel model) {
        boolean success = addByType(model, ZPConstants.Types.FavoriteZallezo);
        if(success){
            mSubscriptions.addToFavorites(ZPApplication
                            .getContext(), model,null);
        }
        return success;
    }

    /**
     * The received subscription is added only after the store accepts the model as a received
     * entry.
     */
    public boolean addToRecents(ZPZallezoModel model) {
        boolean success = addByType(model, ZPConstants.Types.RecentZallezo);
        if(success){
            mSubscriptions.addToReceived(ZPApplication
                            .getContext(), model, null);
        }
        return success;
    }

    public void update(ZPZallezoModel model) {
        mDataStore.updateZallezoModel(ZPApplication.getContext(), model);
    }

    /**
     * If the model's owner id equals the current user's object id, the entry is deleted as
     * personal; any other owner, including a null one, makes it a recent entry, which also removes
     * it from the received subscriptions on success.
     */
    public void delete(ZPZallezoModel model) {
        String ownerObjectId = model.getUserObjectId();
        deleteByType(model,
                ZPUserManagerProvider.getUser().getObjectId().equals(ownerObjectId) ?
                        ZPConstants.Types.MyZallezo : ZPConstants.Types.RecentZallezo);
    }

    /**
     * Bulk delete straight in the store; no subscription is updated.
     */
    public void delete(List<String> zallezoCodes) {
        mDataStore.deleteZipprs(ZPApplication.getContext(), zallezoCodes);
    }

    /**
     * The subscription removal runs whatever the store's toggle returned.
     */
    public void deleteFromFavorites(ZPZallezoModel model) {
        deleteByType(model, ZPConstants.Types.FavoriteZallezo);
        mSubscriptions.removeFromFavorites(ZPApplication
                .getContext(), model,null);
    }

    /**
     * Toggles each code's favorite state in one store call; subscriptions are left unchanged,
     * unlike the single-model overload.
     */
    public void deleteFromFavorites(List<String> zallezoCodes) {
        mDataStore.toggleFavorites(ZPApplication.getContext(), zallezoCodes);
    }


    /**
     * Dispatches on type; any type other than the three handled leaves result false, so callers
     * skip the subscription update.
     */
    private boolean addByType(ZPZallezoModel model, ZPConstants.Types type) {
        String zallezoCode = model.getZallezoCode();
        boolean result = false;

        switch (type) {
            case MyZallezo:
                result = mDataStore.addZallezoToPersonal(ZPApplication.getContext(), model);
                break;
            case RecentZallezo:
                result = mDataStore.addZallezoToReceived(ZPApplication.getContext(), model);
                break;
            case FavoriteZallezo:
                // Favorites are recorded by toggling the code, so only the code is used and the
                // rest of the model is ignored.
                result = mDataStore.toggleFavorite(ZPApplication.getContext(), zallezoCode);
                break;
            default:
                break;
        }

        return result;
    }

    private void deleteByType(ZPZallezoModel model, ZPConstants.Types type) {
        String zallezoCode = model.getZallezoCode();
        boolean result = false;

        switch (type) {
            // Personal and recent entries are removed by the same delete call.
            case MyZallezo:
            case RecentZallezo:
                result = mDataStore.deleteZallezo(ZPApplication.getContext(), zallezoCode);
                break;
            case FavoriteZallezo:
                result = mDataStore.toggleFavorite(ZPApplication.getContext(), zallezoCode);
                break;
            default:
                break;
        }

        // Only a successful recent deletion reaches the subscriptions here; removal of a favorite
        // is mirrored by deleteFromFavorites itself.
        if(result &&
                (type == ZPConstants.Types.FavoriteZallezo
                        || type == ZPConstants.Types.RecentZallezo)){
            if(type == ZPConstants.Types.RecentZallezo){
                mSubscriptions.removeFromReceived(ZPApplication.getContext(), model, null);
            }
        }
    }

    private void setRestoringState(boolean isRestoring){
        this.mIsRestoring = isRestoring;
    }

    public boolean isRestoringPersonalZipprs() {
        return mIsRestoringPersonalZipprs;
    }

    /**
     * Callbacks fire in this order: willStartRestoringPersonal, then either
     * didFinishRestoringPersonal and didFinishRestoringState on a fetch error, or the full
     * sequence once the lists are applied.
     */
    public void restoreState(final Context context, @NonNull final RestoreStateListener listener){
        // Both flags are raised before any callback, so a listener reading isRestoringState during
        // willStartRestoringPersonal already sees true.
        setRestoringState(true);
        mIsRestoringPersonalZipprs = true;

        listener.willStartRestoringPersonal();
        // The user manager fetches the three lists and reports them, or an exception, through this
        // callback.
        mUser.restoreState(context, new ZPUserManagerInterface.OnRestoreStateListener() {
            @Override
            public void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> personalZipprs,
                                                @Nullable List<ZPZallezoModel> receivedZipprs,
                                                @Nullable List<String> favZallezoCodes,
                                                @Nullable ZPException exception) {
                // The restoring flags are cleared before this early return.
                if (exception != null) {
                    mIsRestoringPersonalZipprs = false;
                    setRestoringState(false);
                    listener.didFinishRestoringPersonal(exception);
                    listener.didFinishRestoringState(exception);
                    return;
                }

                // On success the lists are packed into options and applied off the main thread;
                // the wrapped callback then fires the remaining listener steps in order.
                ZPApplyZipprsStateAsyncTaskOptions options = new ZPApplyZipprsStateAsyncTaskOptions();
                options.context = context;
                options.personalZipprs = personalZipprs;
                options.receivedZipprs = receivedZipprs;
                options.favZallezoCodes = favZallezoCodes;
                options.callback = new ApplyStateListener() {
                    @Override
                    public void onStateApplied(ZPException exception) {
                        listener.didFinishRestoringPersonal(exception);
                        // Subscription start and finish are reported back to back with the same
                        // exception, since no separate subscription work runs here.
                        listener.willStartRestoringSubscriptions();
                        listener.didFinishRestoringSubscriptions(exception);

                        // Cleared before didFinishRestoringState, so the listener sees the restore
                        // as finished in that last call.
                        setRestoringState(false);

                        listener.didFinishRestoringState(exception);
                    }
                };

                // execute runs applyOptions on a background thread and then finishApplying on the
                // main thread, which calls the callback.
                new ZPApplyZipprsStateAsyncTask().execute(options);
            }
        });
    }

    /**
     * Same fetch-and-apply as above, with a single callback. The restoring flag is cleared before
     * the callback is called.
     */
    public void restoreState(final Context context, @NonNull final ApplyStateListener applyStateListener){
        // Unlike the listener overload, mIsRestoringPersonalZipprs is not raised here.
        setRestoringState(true);

        mUser.restoreState(context, new ZPUserManagerInterface.OnRestoreStateListener() {
            @Override
            public void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> personalZipprs,
                                                @Nullable List<ZPZallezoModel> receivedZipprs,
                                                @Nullable List<String> favZallezoCodes,
                                                @Nullable ZPException exception) {
                if (exception != null) {
                    setRestoringState(false);
                    applyStateListener.onStateApplied(exception);
                    return;
                }

                ZPApplyZipprsStateAsyncTaskOptions options = new ZPApplyZipprsStateAsyncTaskOptions();
                options.context = context;
                options.personalZipprs = personalZipprs;
                options.receivedZipprs = receivedZipprs;
                options.favZallezoCodes = favZallezoCodes;
                options.callback = new ApplyStateListener() {
                    @Override
                    public void onStateApplied(ZPException exception) {
                        setRestoringState(false);
                        applyStateListener.onStateApplied(exception);
                    }
                };

                new ZPApplyZipprsStateAsyncTask().execute(options);
            }
        });
    }

    /**
     * Replaces every stored zallezo with the given lists without fetching and without touching the
     * restoring flag.
     */
    public void applyState(final Context context,
                           @Nullable final List<ZPZallezoModel> personalZipprs,
                           @Nullable final List<ZPZallezoModel> receivedZipprs,
                           @Nullable final List<String> favZallezoCodes,
                           @NonNull final ApplyStateListener applyStateListener) {
        // Nothing is fetched: the given lists go straight to the background task, and the caller's
        // listener becomes the task's callback.
        ZPApplyZipprsStateAsyncTaskOptions options = new ZPApplyZipprsStateAsyncTaskOptions();
        options.context = context;
        options.personalZipprs = personalZipprs;
        options.receivedZipprs = receivedZipprs;
        options.favZallezoCodes = favZallezoCodes;
        options.callback = applyStateListener;
        new ZPApplyZipprsStateAsyncTask().execute(options);
    }

    public boolean isRestoringState() {
        return mIsRestoring;
    }

    /**
     * Uses the application context rather than a caller's one, and passes the callback unchanged
     * to the shared REST API instance.
     */
    public void fetchZipprs(List<String> zallezoCodes,
                            ZPZallezoRestAPIInterface.FetchZallezoCallback callback) {
        Context context = ZPApplication.getContext();
        ZPZallezoRestAPIInterface zallezoRestAPIInstance =
                ZPZallezoRestAPIProvider.getSharedInstance();
        zallezoRestAPIInstance.fetchZipprs(context, zallezoCodes, callback);
    }
    /* ************************** END: Zallezo Manager delegate ****************************** */


    /*************** START: AsyncTask to apply Zallezo state ****************/

    class ZPApplyZipprsStateAsyncTaskOptions {
        /**
         * Filled by each restore or apply call and read once by the task.
         */
        @NonNull public Context context;
        @Nullable public ZPZallezoManager.ApplyStateListener callback;
        @NonNull public List<ZPZallezoModel> personalZipprs;
        @NonNull public List<ZPZallezoModel> receivedZipprs;
        @NonNull public List<String> favZallezoCodes;
    }

    /**
     * Inner and non-static, so it writes the outer singleton's data store and restore flag.
     */
    class ZPApplyZipprsStateAsyncTask extends AsyncTask<ZPApplyZipprsStateAsyncTaskOptions, Void, Exception> {
        /**
         * Saved in applyOptions so finishApplying can reach the callback afterwards.
         */
        private ZPApplyZipprsStateAsyncTaskOptions options;

        @Override
        protected Exception doInBackground(ZPApplyZipprsStateAsyncTaskOptions... params) {
            // Runs on the AsyncTask worker thread.
            return applyOptions(params);
        }
        
        @Override
        protected void onPostExecute(Exception exception) {
            finishApplying(exception);
        }

        /**
         * Uses only the first options object and ignores any others. The store is wiped first so
         * the lists replace, rather than merge with, what was stored; favorites are toggled last,
         * after the entries are inserted.
         */
        protected Exception applyOptions(ZPApplyZipprsStateAsyncTaskOptions... params) {
            this.options = params[0];
            mDataStore.deleteAllZipprs(options.context);

            mDataStore.addZipprsToPersonal(options.context, options.personalZipprs);
            mDataStore.addZipprsToReceived(options.context, options.receivedZipprs);
            mDataStore.toggleFavorites(options.context, options.favZallezoCodes);

            return null;
        }

        /**
         * Runs on the main thread after applyOptions has set options; with no callback set, the
         * personal-restore flag keeps its value.
         */
        protected void finishApplying(Exception exception) {
            super.onPostExecute(exception);
            if (this.options.callback != null) {
                mIsRestoringPersonalZipprs=false;
                options.callback.onStateApplied(null);
            }
        }
    }
    /*************** END: AsyncTask to apply Zallezo state ****************/


    /*************** START: Restore State methods ****************/
    public interface ApplyStateListener {
        /**
         * Receives the exception from a failed fetch; after a completed apply the task passes
         * null.
         */
        void onStateApplied(ZPException exception);
    }

    /**
     * Implemented by callers of the first restoreState to follow each phase, in the order given
     * there.
     */
    public interface RestoreStateListener {
        void willStartRestoringPersonal();
        void didFinishRestoringPersonal(Exception exception);
        void willStartRestoringSubscriptions();
        void didFinishRestoringSubscriptions(Exception exception);
        void didFinishRestoringState(Exception exception);
    }

    /*************** END: Restore State methods ****************/

    /**************************START: Pre startup methods ********************************/

    /**
     * If pre startup operations should be performed
     * @return boolean
     */
    public boolean shouldPerformPrestartupOperations(){
        // Stays true until the "countrycodesfilled" preference has been stored as true.
        boolean result = !ZPPreferences.getBoolean("countrycodesfilled");
        return result;
    }

    /**
     * Performs pre startup operations if needed.
     */
    public void performPrestartupOperations() {
        // Once the flag is stored, later calls return here without writing, so the method takes
        // effect only once.
        if(!shouldPerformPrestartupOperations()){
            return;
        }
        // Only the flag is written; no other pre-startup work runs in this method.
        ZPPreferences.putBoolean("countrycodesfilled", true);
    }



    /**************************END: Pre startup methods ********************************/
}
