/*
 * Turns a screen name into a ready Intent. Each known name gets an explicit intent for its
 * activity class, except the support-email name, which gets an implicit mailto intent with a
 * subject extra. The two-argument overload passes a null action, so the intent keeps the action
 * its constructor gave. All members are static.
 */
package com.Zallezo.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.Zallezo.R;
import com.Zallezo.ZallezoStore.ZPZallezoStoreWebViewActivity;

/**
 * Builds the intents for the screens that are opened by name. Callers add flags and extras.
 */
public final class ZPActivityFactory {

    /**
     * Private, so the class is never instantiated.
     */
    private ZPActivityFactory() {
    }

    public static Intent createActivityIntent(Context context, String name) {
        return createActivityIntent(context, name, null);
    }

    /**
     * A non-null action is set on the intent. An unknown name throws IllegalArgumentException.
     * "sendsupportemail" gives an ACTION_SENDTO mailto: intent to the support address
     * (string zp_support_email_address), which callers wrap in a chooser.
     */
    public static Intent createActivityIntent(Context context, String name, String action) {
        Intent intent;
        // Names must match exactly, including case: "Login" falls to the default branch and
        // throws. A switch on a null String throws NullPointerException before any case is tested.
        switch (name) {
            case "homescreen":
                intent = new Intent(context, ZPHomeScreen2.class);
                break;
            case "loginlanding":
                intent = new Intent(context, ZPLoginLandingPage.class);
                break;
            case "login":
                intent = new Intent(context, ZPLoginPage.class);
                break;
            case "preloginsupportpage":
                intent = new Intent(context, ZPPreloginSupportPage.class);
                break;
            case "forceappupdate":
                intent = new Intent(context, ZPForceUpdateActivity.class);
                break;
            case "anonymoustosignup":
                intent = new Intent(context, ZPSignupPage.class);
                break;
            case "zipprcongrats":
                intent = new Intent(context, ZPZallezoCongratsActivity.class);
                break;
            case "zipprdetails":
                intent = new Intent(context, ZPZallezoDetailGoogleMap.class);
                break;
            case "zipprstore":
                intent = new Intent(context, ZPZallezoStoreWebViewActivity.class);
                break;
            case "sendsupportemail":
                intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + context.getString(R.string.zp_support_email_address)));
                // The subject is set only for the email case, since the activity intents carry no
                // extras here.
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.zp_support_email_subject));
                break;
            default:
                throw new IllegalArgumentException("Unknown activity name: " + name);
        }

        // setAction replaces the intent's action. On the mailto intent a non-null action overrides
        // ACTION_SENDTO. On the explicit intents the class still picks the activity.
        if (action != null) {
            intent.setAction(action);
        }
        return intent;
    }
}
