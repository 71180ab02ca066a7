/*
 * Checked exception that carries an integer error code, normally a ZPAppErrors constant, alongside
 * the log message, an optional cause and an optional message meant for display. Only the
 * four-argument constructor sets the display message, so every other constructor leaves it null.
 */
package com.Zallezo.Core.Common;

import android.support.annotation.Nullable;

import com.Zallezo.Core.Common.Errors.ZPAppErrors;

import org.json.JSONException;

/**
 * Zallezo Base Exception class
 */
public class ZPException extends Exception {
    private final int errorCode;
    private String userVisibleErrorMsg = null;

    public ZPException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public ZPException(int errorCode, String errorMessage, String userVisibleErrorMsg, Throwable throwable) {
        super(errorMessage, throwable);
        this.errorCode = errorCode;
        this.userVisibleErrorMsg = userVisibleErrorMsg;
    }

    public ZPException(int errorCode, String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
        this.errorCode = errorCode;
    }

    /**
     * Copies the message from the cause, so throwable must not be null.
     */
    public ZPException(int errorCode, Throwable throwable) {
        super(throwable.getMessage(), throwable);
        this.errorCode = errorCode;
    }

    // Default ZPException in case of JSONException where errorMessage is mostly due to parsing error
    public ZPException(JSONException exception) {
        // The JSONException is not attached as the cause, so only its message survives. The code
        // is fixed at InternalParsingError (101).
        super(exception.getMessage());
        errorCode = ZPAppErrors.InternalParsingError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns null unless the four-argument constructor supplied a value.
     */
    @Nullable
    public String getUserVisibleErrorMsg() {
        return userVisibleErrorMsg;
    }
}
