/*
 * Shows an alert for one of four unavailable-service cases, chosen by the integer given to
 * newInstance and kept in the arguments bundle under "type". onCreateDialog maps that type to a
 * title and message, and both buttons switch on it again. The positive button opens the matching
 * system settings screen, falling back when no activity handles it. The negative button finishes
 * the host activity for NETWORK and LOCATION only, while cancelling the dialog finishes it for
 * every type. Because the type lives in the arguments, it survives re-creation of the fragment and
 * getType can read it back later.
 */
package com.Zallezo.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.Zallezo.R;

public class ZPServicekUnavailableDialog extends DialogFragment {

    private static final String TAG = ZPServicekUnavailableDialog.class.getSimpleName();

    /**
     * Type codes accepted by newInstance; any other value reaches the default branch and leaves
     * title and message unset.
     */
    public static final int NETWORK_LOCATION_OFF = 4;

    public static final int NETWORK = 1;

    public static final int LOCATION = 2;

    public static final int WIFI_OFF = 3;


    private static final boolean DEBUG = true;
    /**
     * Set by the switch in onCreateDialog and handed straight to the builder; for an unknown type
     * they stay null on a fresh instance.
     */
    private CharSequence title;
    private CharSequence message;

    /**
     * Keeps the type in the arguments rather than a field, so the framework restores it when it
     * re-creates the fragment through the empty constructor.
     */
    public static ZPServicekUnavailableDialog newInstance(int type) {
        ZPServicekUnavailableDialog dialogFragment = new ZPServicekUnavailableDialog();

        Bundle args = new Bundle();
        args.putInt("type", type);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Relies on the fragment having been built through newInstance; without arguments
        // getArguments returns null.
        final int type = getArguments().getInt("type");

        switch (type) {
            case NETWORK:
                title = "Network unavailable";
                message = "Please enable wifi or mobile network and try again.";
                break;

            case LOCATION:
                title = "Location unavailable";
                message = "Please enable location services.";
                break;
            case WIFI_OFF:
                title = "Zallezo";
                message = getString(R.string.msg_enable_wifi);
                break;
            case NETWORK_LOCATION_OFF:
                title = "Zallezo";
                // Html.fromHtml turns the <b> tag into bold spans, which is why message is a
                // CharSequence rather than a String.
                message = Html.fromHtml("Improve accuracy of your location" + " by enabling <b>Wifi and mobile network location</b>.");
                break;
            default:
                break;
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // type is final so both anonymous listeners can capture it; each
                                // case here opens a different settings action.
                                switch (type) {
                                    case NETWORK:
                                        try {
                                            // ACTION_WIRELESS_SETTINGS covers Wi-Fi and mobile
                                            // data together; when no activity handles it, a toast
                                            // asks the user to enable them by hand.
                                            startActivity(new Intent(
                                                    Settings.ACTION_WIRELESS_SETTINGS));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    "Wireless settings not found. Please enable WiFi or mobile internet connection.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case WIFI_OFF:
                                        try {
                                            // This branch catches any Exception, not only
                                            // ActivityNotFoundException, before showing its toast.
                                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), "Wifi settings not found.", Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case LOCATION:
                                    // Both location cases open the location source screen first;
                                    // if that is missing, a Google Play services location settings
                                    // action is tried, and the toast appears only when both fail.
                                    case NETWORK_LOCATION_OFF:
                                        try {
                                            startActivity(new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        } catch (ActivityNotFoundException e) {
                                            Log.e(TAG, "Location settings not found.");
                                            try {
                                                startActivity(new Intent("com.google.android.gms.location.settings.GOOGLE_LOCATION_SETTINGS"));
                                            } catch (ActivityNotFoundException no) {
                                                Toast.makeText(getActivity(), "Please enable location settings.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        break;
                                }
                            }
                        })
                .setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignoring the prompt finishes the host activity for NETWORK and LOCATION;
                        // WIFI_OFF and NETWORK_LOCATION_OFF just let the dialog close. The null
                        // check covers a fragment that is no longer attached.
                        switch (type) {
                            case NETWORK:
                            case LOCATION:
                                if (getActivity() != null)
                                    getActivity().finish();
                                break;
                            case WIFI_OFF:
                                break;
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel (back press or touch outside) finishes the host activity whatever the type,
        // unlike the Ignore button.
        super.onCancel(dialog);
        getActivity().finish();
    }

    /**
     * True only once the dialog has been created and while its window is showing.
     */
    public boolean isShowing() {
        if (getDialog() != null && getDialog().isShowing())
            return true;
        else
            return false;
    }

    /**
     * Reads back the type that newInstance stored in the arguments.
     */
    public int getType() {
        return getArguments().getInt("type");
    }

    /**
     * Dismisses with state loss allowed, so calling this after the host has saved its state does
     * not throw IllegalStateException.
     */
    public void dismiss() {
        dismissAllowingStateLoss();
    }


}
