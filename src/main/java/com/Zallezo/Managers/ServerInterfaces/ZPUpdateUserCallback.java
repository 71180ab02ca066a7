/*
 * Declares one completion method that receives an int type code and an exception.
 */
package com.Zallezo.Managers.ServerInterfaces;

public interface ZPUpdateUserCallback {
    void onUserInfoUpdated(int type, Exception exception);
}
