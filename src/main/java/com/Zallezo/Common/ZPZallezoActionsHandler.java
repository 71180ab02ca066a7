/*
 * Turns an integer action code on a zallezo model into an app effect: updating recents or
 * favorites, copying, deleting, dialing, sharing, broadcasting for directions, or opening the edit
 * or detail screen. handleAction first records a transaction through ZPTransactions unless the
 * code is in the static skip list, then switches on the code. A code with no matching case, such
 * as 15, gets the transaction and nothing else. Every screen or chooser is started from the
 * application context, so each of those intents carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.Zallezo.Common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.Zallezo.Activities.ZPCreateZallezoGoogleMapActivity;
import com.Zallezo.Activities.ZPZallezoDetailGoogleMap;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that turns an integer action code on a zallezo into its side effect. Most codes also
 * have a transaction recorded before they are dispatched.
 */
public class ZPZallezoActionsHandler implements ZPZallezoActionsListner {

    // actions for which no transaction is recorded up front
    private static List<Integer> sIgnoreAddingTransaction;

    static {
        // Codes listed here get no transaction before dispatch. For 1 and 2, addToFavorites
        // records the transaction itself once the toggle has settled which of the two applies.
        // For 7 and 11 the delete case records it, and for 10 addToRecents records it.
        Integer[] integers = new Integer[]{17, 9, 1, 2, 12, 7, 11, 10};
        // The array is copied into a mutable ArrayList, and handleAction looks codes up in it with
        // contains on the boxed action value.
        sIgnoreAddingTransaction = new ArrayList(Arrays.asList(integers));
    }

    /**
     * Created lazily by getSharedInstance and kept for the life of the process.
     */
    private static ZPZallezoActionsHandler sInstance;
    /**
     * Only the delete case uses this field; the favorite, recents and call paths each fetch the
     * manager again.
     */
    ZPZallezoManager zallezoManager = ZPZallezoManager.getSharedInstance();

    /**
     * The method is synchronized, so concurrent first calls still build a single instance.
     */
    public synchronized static ZPZallezoActionsHandler getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPZallezoActionsHandler();
        }
        return sInstance;
    }

    private ZPZallezoActionsHandler() {
    }

    @Override
    public void handleAction(ZPZallezoModel zallezo, int action) {
        // For example, action 8 is not in the list, so a transaction for 8 is recorded here, and
        // addToRecents may then record a second one with code 10 if the zallezo was not yet in
        // recents.
        if (!sIgnoreAddingTransaction.contains(action)) {
            ZPTransactions.getSharedInstance().handleAction(zallezo, action, null, ZPApplication
                    .getContext());
        }
        switch (action) {
            case 8:
            case 10:
                addToRecents(zallezo);
                break;

            // Codes 1, 2 and 13 all toggle. The zallezo's current favorite state decides between add
            // and remove, not the code passed in.
            case 1:
            case 2:
            case 13:
                addToFavorites(zallezo);
                break;

            case 6:
            case 19:
                actionEditFunction(zallezo);
                break;

            case 14:
            case 18:
                Context context = ZPApplication.getContext();
                // A null result from copyToClipboard counts as success here, and any non-null
                // result shows the failure toast.
                if (ZPUtils.copyToClipboard(context, zallezo) == null) {
                    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Unable to copy", Toast.LENGTH_SHORT).show();
                }
                break;

            case 7:
            case 11:
                // The delete runs first, and the transaction is then recorded with the original
                // code, 7 or 11.
                zallezoManager.delete(zallezo);
                ZPTransactions.getSharedInstance().handleAction(zallezo, action, null, ZPApplication
                        .getContext());
                break;

            case 5:
                handleCallAction(zallezo);
                break;

            case 9:
            case 17:
                actionDirectionsFunction(zallezo, action);
                break;

            case 12:
            case 16:
            case 550:
            case 551:
                // Code 12 reaches the switch's default branch in actionDetailZallezo, so the
                // detail screen opens with no intent action set.
                actionDetailZallezo(zallezo, action);
                break;

            case 3:
            case 4:
                systemShare(zallezo);
                break;
        }
    }

    /**
     * Only broadcasts the model locally on "com.zallezo.directions". Whatever receives that
     * broadcast opens directions, not this handler.
     */
    private void actionDirectionsFunction(ZPZallezoModel zallezo, int action) {
        Intent sendIntent = new Intent("com.zallezo.directions");
        sendIntent.putExtra("zallezoModel", zallezo);
        LocalBroadcastManager.getInstance(ZPApplication.getContext()).sendBroadcast(sendIntent);
    }

    private void systemShare(ZPZallezoModel zallezo) {
        // The debug warning appears before the share text is built, so it shows even when sharing
        // then fails.
        if (ZPApplication.isDebugMode()) {
            Toast.makeText(ZPApplication.getContext(), "Warning: Sharing from staging server", (int)
                    (Toast.LENGTH_LONG)).show();
        }
        // The share-tip flag is cleared even when the text is null and nothing is shared.
        ZPPreferences.putBoolean("com.zallezo.canshowsharetip", false);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        final String text = ZPUtils.prepareShareText(zallezo);

        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZPApplication.getContext().startActivity(shareIntent);
        } else {
            Toast.makeText(ZPApplication.getContext(), R.string.err_unable_to_share_zallezo, Toast
                    .LENGTH_SHORT).show();
        }
    }

    private void addToFavorites(ZPZallezoModel zallezo) {
        String zallezoCode = zallezo.getZallezoCode();
        ZPZallezoManager mgr = ZPZallezoManager.getSharedInstance();
        // Favorite state is looked up by zallezo code. For example, action 13 on an already
        // favorited zallezo records 13 at the top of handleAction, then removes the favorite and
        // records 2.
        if (mgr.isZallezoFavorited(zallezoCode)) {
            mgr.deleteFromFavorites(zallezo);
            ZPTransactions.getSharedInstance().handleAction(zallezo, 2, null, ZPApplication.getContext());
        } else {
            mgr.addToFavorites(zallezo);
            ZPTransactions.getSharedInstance().handleAction(zallezo, 1, null, ZPApplication.getContext());
        }
    }

    private void actionEditFunction(ZPZallezoModel zallezoModel) {
        // Owners get the create screen in edit mode with the update action, and anyone else gets
        // the detail screen with ACTION_EDIT. Both receive the model under "zallezoModel".
        if (zallezoModel.isOwnedbyLoggedInUser()) {
            // open CreateZallezo in
            // edit mode
            Intent editIntent = new Intent(ZPApplication.getContext(), ZPCreateZallezoGoogleMapActivity
                    .class);
            editIntent.setAction("com.zallezo.action.update");

            Bundle bundle = new Bundle();
            bundle.putBoolean("updateWithCurrentLocation", false);
            bundle.putString("launchmode", "edit");
            bundle.putParcelable("zallezoModel", zallezoModel);
            editIntent.putExtras(bundle);
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZPApplication.getContext().startActivity(editIntent);
        } else {

            Intent editIntent = new Intent(ZPApplication.getContext(), ZPZallezoDetailGoogleMap
                    .class);
            editIntent.setAction(Intent.ACTION_EDIT);
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putParcelable("zallezoModel", zallezoModel);
            editIntent.putExtras(bundle);
            ZPApplication.getContext().startActivity(editIntent);
        }
    }

    private void addToRecents(ZPZallezoModel zallezoModel) {
        // The timestamp is written to the model before the recents check, so the model is updated
        // even when the manager is not called.
        zallezoModel.put("timeStamp", new Date().getTime());
        String zallezoCode = zallezoModel.getZallezoCode();
        ZPZallezoManager mgr = ZPZallezoManager.getSharedInstance();
        // Adding only when the code is absent keeps recents free of duplicates, and transaction 10
        // is recorded only on that first add.
        if (!mgr.isZallezoInRecents(zallezoCode)) {
            mgr.addToRecents(zallezoModel);
            ZPTransactions.getSharedInstance().handleAction(zallezoModel, 10, null, ZPApplication.getContext());
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void handleCallAction(final ZPZallezoModel zallezo) {
        // A zallezo not yet stored locally is added to recents before dialing.
        if (!ZPZallezoManager.getSharedInstance().isZallezoExists(zallezo.getZallezoCode())) {
            addToRecents(zallezo);
        }
        final JSONObject mapInfo = zallezo.getMapInfo();
        // Dialing needs both mapInfo and its "international_phone_number" key; otherwise control
        // falls through to the toast.
        boolean proceed = mapInfo != null && mapInfo.has("international_phone_number");
        if (proceed) {
            try {
                String number = mapInfo.getString("international_phone_number");
                number = number.trim();

                // the field may hold several comma-separated numbers; dial the first one
                String[] numbers = number.split(",");
                // With "A , B" the whole string is trimmed and split, so "A " is dialed. A value
                // that starts with a comma leaves an empty first entry, and the toast is shown.
                if (numbers.length > 0 && !numbers[0].trim().isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + numbers[0]));
                    ZPApplication.getContext().startActivity(intent);
                    // Returning here is the only way to skip the toast. A missing key, an empty
                    // first entry or a JSONException all end with it.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(ZPApplication.getContext(), "Phone number not available", Toast.LENGTH_SHORT)
                .show();
    }

    private void actionDetailZallezo(ZPZallezoModel zallezo, int actionCode) {
        Intent detailviewIntent = new Intent(ZPApplication.getContext(), ZPZallezoDetailGoogleMap.class);
        // Codes 16, 550 and 551 each pick a custom action that tells the detail screen what to
        // show. Every other code leaves the action unset.
        switch (actionCode) {
            case 16:
                detailviewIntent.setAction("com.zallezo.action.inappshare");
                break;
            case 550:
                detailviewIntent.setAction("com.zallezo.action.addpic");
                break;
            case 551:
                detailviewIntent.setAction("com.zallezo.action.showpic");
                break;
            default:
                break;
        }
        detailviewIntent.putExtra("zallezoModel", zallezo);
        detailviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZPApplication.getContext().startActivity(detailviewIntent);
    }

}
