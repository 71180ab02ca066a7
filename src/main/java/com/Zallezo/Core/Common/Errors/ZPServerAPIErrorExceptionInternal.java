package com.Zallezo.Core.Common.Errors;

/**
 * Exception class for internal usage
 * - To be caught internally only and never propagated outside.
 */
public class ZPServerAPIErrorExceptionInternal extends Exception {
    /**
     * Carries only a message, with no error code and no cause.
     */
    public ZPServerAPIErrorExceptionInternal(String error) {
        super(error);
    }
}
