package com.Zallezo.Common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: texts, dialogs, keyboard, assets, views, codes and
 * country data.
 */
public final class ZPUtils {

    private ZPUtils() {
    }

    /**
     * Title, code and link of the zallezo, one per line. Null when the model has no code.
     */
    public static String prepareShareText(ZPZallezoModel model) {
        if (model == null || TextUtils.isEmpty(model.getZallezoCode())) {
            return null;
        }
        Context context = ZPApplication.getContext();
        String title = model.getTitle();
        String url = model.getURLString();
        return context.getString(R.string.zp_share_text,
                TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title,
                model.getZallezoCode(), url != null ? url : "").trim();
    }

    public static String getFBShareMessage() {
        return ZPApplication.getContext().getString(R.string.zp_fb_share_message);
    }

    /**
     * With a null view the activity's window token is used.
     */
    public static void hideSoftKeyBoard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else if (activity.getWindow() != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Whole asset as UTF-8 text, or null if it can't be read.
     */
    public static String readStringFromAsset(String fileName) {
        InputStream in = null;
        try {
            in = ZPApplication.getContext().getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The encrypted asset's decoding is not part of this source, so nothing can be read: always
     * null, which ZPEndPoints reports as unreadable endpoints.
     */
    public static String readStringFromEncAsset(String assetName, String key) {
        return null;
    }

    public static Typeface getDefaultTypeface(Context context) {
        return ZPTypeface.get(ZPTypeface.DEFAULT);
    }

    public static void applyTypeface(Typeface typeface, View root) {
        ZPTypeface.apply(typeface, root);
    }

    public static void applyDefaultTypefce(Context context, View root) {
        ZPTypeface.apply(ZPTypeface.DEFAULT, root);
    }

    /**
     * Sets the listener on every Button in the tree.
     */
    public static void setButtonOnClickListners(ViewGroup root, View.OnClickListener listener) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(listener);
            } else if (child instanceof ViewGroup) {
                setButtonOnClickListners((ViewGroup) child, listener);
            }
        }
    }

    /**
     * Indeterminate and not yet shown, with a default message.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(R.string.zp_please_wait));
        return dialog;
    }

    /** True when either location permission is granted, which the maps' my-location layer needs. */
    public static boolean isLocationPermitted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Digits, optionally after one "+", at least 5 of them.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.matches("\\+?[0-9]{5,15}");
    }

    /**
     * Text of the TextView with that id, or "" when there is no such view.
     */
    public static String getTextFromTextView(View root, int id) {
        View view = root != null ? root.findViewById(id) : null;
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return "";
    }

    /**
     * Dial prefix with its "+", e.g. "+91" for "IN"; null if the code is unknown.
     */
    public static String getPhonePrefixForCountryCode(String countryCodeISO) {
        return CountryInfo.get(ZPApplication.getContext(), 1, 0, countryCodeISO);
    }

    /**
     * Dial prefix with its "+" for a country name as the country list shows it.
     */
    public static String getPhonePrefixForCountryName(String countryName) {
        return CountryInfo.get(ZPApplication.getContext(), 1, 2, countryName);
    }

    /**
     * Sets the text of the view with this id under root; a view that isn't there is left alone.
     */
    public static void setText(ViewGroup root, int id, String text) {
        TextView view = (TextView) root.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Epoch milliseconds of a Parse date such as "2015-06-01T10:20:30.456Z" (UTC); 0 if it can't
     * be parsed.
     */
    public static long getDateTimeStampInMillies(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Opens the dialer with the number; started from the application context.
     */
    public static void dial(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZPApplication.getContext().startActivity(intent);
    }

    public static View inflateLayout(int layoutId, Context context, ViewGroup root) {
        return LayoutInflater.from(context).inflate(layoutId, root);
    }

    /**
     * Regular code: 4 letters then 4 digits, any case, e.g. "ZPPR2727".
     */
    public static boolean isZallezoCode(String text) {
        return text != null && text.length() == ZPConstants.ZALLEZO_CODE_LENGTH
                && text.matches("[A-Za-z]{4}[0-9]{4}");
    }

    /**
     * Government code, typed without the full prefix of a regular code (the server looks it up
     * as "zallezo without prefix code"): 1 to 7 letters or digits that include at least one
     * digit, e.g. "GV12" or "1234".
     */
    public static boolean isGovtZallezo(String text) {
        return text != null && text.length() < ZPConstants.ZALLEZO_CODE_LENGTH
                && text.matches("[A-Za-z0-9]*[0-9][A-Za-z0-9]*");
    }

    public static boolean isGingerbread() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Names the number of zallezos an unregistered user may create (config generous_zallezo_count).
     */
    public static String getRegisterToCreateMoreZipprsText() {
        return ZPApplication.getContext().getString(R.string.zp_register_to_create_more_zipprs,
                ZPConfig.getSharedInstance().getGenerousZallezoCount());
    }

    /**
     * The register dialog of ZPAlertHelper; "Register" opens sign-up with request code 0, which
     * the callers need no result for.
     */
    public static void showRegisterAlertDialog(Activity activity, String message) {
        ZPAlertHelper.showRegisterAlertDialog(activity, message, 0);
    }

    /**
     * Distance in metres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Box reaching ZPConstants.LocationConstants.RADIUS_DISTANCE metres around the location.
     */
    public static LatLngBounds getBounds(Location location) {
        double radius = ZPConstants.LocationConstants.RADIUS_DISTANCE;
        double latDelta = Math.toDegrees(radius / 6371000.0);
        double lonDelta = latDelta / Math.max(Math.cos(Math.toRadians(location.getLatitude())), 0.01);
        return new LatLngBounds(
                new LatLng(location.getLatitude() - latDelta, location.getLongitude() - lonDelta),
                new LatLng(location.getLatitude() + latDelta, location.getLongitude() + lonDelta));
    }

    /**
     * A null title shows the app name; a null negative text leaves out the negative button.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message,
                                              String positiveText, DialogInterface.OnClickListener positive,
                                              String negativeText, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title != null ? title : context.getString(R.string.app_name))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveText, positive);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * System share sheet for plain text, with the subject when it isn't null.
     */
    public static void shareText(String text, String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        Intent chooser = Intent.createChooser(sendIntent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZPApplication.getContext().startActivity(chooser);
    }

    /**
     * The ask-location page of the endpoints with the asking user's id and the title as query
     * parameters.
     */
    public static String prepareAskLocationUrl(String title) {
        return Uri.parse(ZPEndPoints.get(ZPEndPoints.ASK_LOCATION)).buildUpon()
                .appendQueryParameter("u", ZPUserManagerProvider.getUser().getObjectId())
                .appendQueryParameter("t", title != null ? title : "")
                .build().toString();
    }

    public static String prepareAskLocationText(String title) {
        return ZPApplication.getContext().getString(R.string.zp_ask_location_text, title,
                prepareAskLocationUrl(title));
    }

    /**
     * Copies the share text of the zallezo. Null on success, otherwise the error.
     */
    public static Exception copyToClipboard(Context context, ZPZallezoModel model) {
        try {
            String text = prepareShareText(model);
            if (text == null) {
                return new Exception("Nothing to copy");
            }
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(model.getZallezoCode(), text));
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Country data from the string array country_name_with_codes, entries "ISO;+prefix;Name",
     * e.g. "IN;+91;India". Fields: 0 ISO code, 1 dial prefix with "+", 2 name.
     */
    public static class CountryInfo {

        /**
         * Field resultField of the first entry whose field keyField equals key, ignoring case;
         * null if none does. Prefixes are compared without their leading "+" signs, so "91",
         * "+91" and "++91" all find "+91".
         */
        public static String get(Context context, int resultField, int keyField, String key) {
            if (key == null) {
                return null;
            }
            String wanted = keyField == 1 ? stripPlus(key.trim()) : key.trim();
            String[] countries = context.getResources().getStringArray(R.array.country_name_with_codes);
            for (String country : countries) {
                String[] fields = country.split(";");
                if (fields.length <= Math.max(resultField, keyField)) {
                    continue;
                }
                String field = keyField == 1 ? stripPlus(fields[keyField].trim()) : fields[keyField].trim();
                if (field.equalsIgnoreCase(wanted)) {
                    return fields[resultField].trim();
                }
            }
            return null;
        }

        private static String stripPlus(String prefix) {
            int i = 0;
            while (i < prefix.length() && prefix.charAt(i) == '+') {
                i++;
            }
            return prefix.substring(i);
        }
    }
}
