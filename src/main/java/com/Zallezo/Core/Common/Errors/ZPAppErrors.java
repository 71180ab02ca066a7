/*
 * Defines the app's integer error codes and turns a code into text for the user. Codes in the 100
 * range, plus 503 and -1, describe local or transport failures, and codes from 1000 upward mirror
 * errors reported by the server. A static table pairs some codes with string resources.
 * getErrorMessage looks a code up in that table: a mapped code is read as a localized resource
 * through the given Context, and any other code gets a generic English sentence that includes the
 * number.
 */
package com.Zallezo.Core.Common.Errors;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.Zallezo.R;

/**
 * List of error codes used in Zallezo application.
 * Codes from 1000 upwards are mapped from server-side errors.
 */
public final class ZPAppErrors {

    public static final int Unknown = 100; // For general errors (should be avoided)

    public static final int InternalParsingError = 101;
    public static final int NetworkError = 102;
    public static final int ServerSocketTimeout = 103;
    /**
     * Uses the same number as the HTTP 503 Service Unavailable status rather than the 100-range
     * numbering of the other local codes.
     */
    public static final int ServiceUnavailableError = 503;
    /**
     * Has no entry in sMappedStringResIds, so getErrorMessage returns the generic text ending in
     * (-1).
     */
    public static final int ServerUnknown = -1;

    /**
     * Server codes run from 1000 to 1021, and no constant uses 1017 or 1018. Codes 1000, 1001,
     * 1002, 1006 and 1012 have no string mapping and fall back to the generic message.
     */
    public static final int ServerTransparentError = 1000;
    public static final int ServerInvalidSession = 1001;
    public static final int ServerInvalidApiKey = 1002;
    public static final int ServerInternalError = 1003;
    public static final int ServerUsernameTaken = 1004;
    public static final int ServerInvalidEmail = 1005;
    public static final int ServerInvalidFieldUpdate = 1006;
    public static final int ServerUserNotFound = 1007;
    public static final int ServerZallezoNotFound = 1008;
    public static final int ServerInvalidCredentials = 1009;
    public static final int ServerImageUploadLimitExceeded = 1010;
    public static final int ServerInvalidPasswordLength = 1011;
    public static final int ServerInvalidFieldsInRequest = 1012;
    public static final int ServerInvalidNameLength = 1013;
    public static final int ServerInvalidUser = 1014;
    public static final int ServerSessionUserDeniedAccess = 1015;
    public static final int ServerImageNotFound = 1016;
    public static final int ServerZallezoTaken = 1019;
    public static final int ServerInvalidAddressFormat = 1020;
    public static final int ServerIncorrectOldPassword = 1021;

    /**
     * The anonymous subclass's instance initializer fills the table once, when the class loads.
     * Keys are error codes and values are R.string ids. A repeated key would overwrite the earlier
     * mapping.
     */
    private static final SparseIntArray sMappedStringResIds = new SparseIntArray() {
        {
            put(Unknown, R.string.err_generic);

            put(NetworkError, R.string.err_nw_not_connected);
            put(ServerSocketTimeout, R.string.err_connection_timed_out);
            put(ServiceUnavailableError, R.string.err_service_unavailable);

            put(ServerUsernameTaken, R.string.err_email_already_taken);
            put(ServerInvalidEmail, R.string.err_invalid_email);
            put(ServerUserNotFound, R.string.err_user_not_found);
            put(ServerZallezoNotFound, R.string.err_zallezo_not_found);
            put(ServerInvalidCredentials, R.string.err_login_failed);
            put(ServerInvalidPasswordLength, R.string.err_invalid_password_length);
            put(ServerInternalError, R.string.err_internal_server_error);
            put(ServerInvalidNameLength, R.string.err_invalid_display_name_length);
            put(ServerInvalidUser, R.string.err_invalid_user);
            put(ServerSessionUserDeniedAccess, R.string.err_access_denied);
            put(ServerImageUploadLimitExceeded, R.string.err_image_size_exceeds);
            put(ServerImageNotFound, R.string.err_image_not_found);
            put(ServerZallezoTaken, R.string.err_zallezo_taken);
            put(ServerInvalidAddressFormat, R.string.err_invalid_address_format);
            put(ServerIncorrectOldPassword, R.string.err_incorrect_old_password);
        }
    };

    public static String getErrorMessage(final Context context, final int errorCode) {
        // A missing key is detected with indexOfKey because SparseIntArray.get returns 0 for an
        // absent key, and 0 is not a usable resource id.
        if (sMappedStringResIds.indexOfKey(errorCode) < 0) {
            // For example, code 1002 yields "Unable to perform operation (1002)". This path never
            // touches context.
            final String errMsg = String.format("Unable to perform operation (%d)", errorCode);
            Log.d("ZPAppErrors", "Unmapped error " + errMsg);
            return errMsg;
        } else {
            final int resId = sMappedStringResIds.get(errorCode);
            // Only this branch needs a non-null context, because it resolves the string id through
            // its resources.
            return context.getResources().getString(resId);
        }
    }
}
