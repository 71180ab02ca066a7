/*
 * Holds the details for a signup in one string-keyed map. Each setter writes under a fixed key,
 * and each getter reads that key and casts the value back. getAsMap returns the same live map, so
 * the fields can be handed on as a single map of values.
 */
package com.Zallezo.Core.Server.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates vital details of a user needed for signups
 */

public class ZPNewUserInfo {
    /**
     * Keys in use are "username", "password", "email", "email_verified", "countrycode" and "name";
     * a getter returns null for any key that was never set.
     */
    private Map<String, Object> mMap = new HashMap<>();

    public String getUserName() {
        return (String) mMap.get("username");
    }

    public void setUserName(String userName) {
        mMap.put("username", userName);
    }

    public String getPassword() {
        return (String) mMap.get("password");
    }

    public void setPassword(String password) {
        mMap.put("password", password);
    }

    public String getEmail() {
        return (String) mMap.get("email");
    }

    public void setEmail(String email) {
        mMap.put("email", email);
    }

    /**
     * Call setEmailVerified first: with nothing stored, the null from get fails to unbox and
     * throws NullPointerException.
     */
    public boolean isEmailVerified() {
        return (Boolean) mMap.get("email_verified");
    }

    public void setEmailVerified(boolean emailVerified) {
        mMap.put("email_verified", emailVerified);
    }

    public String getCountryCode() {
        return (String) mMap.get("countrycode");
    }

    public void setCountryCode(String countryCode) {
        mMap.put("countrycode", countryCode);
    }

    public String getDisplayName() {
        return (String) mMap.get("name");
    }

    public void setDisplayName(String displayName) {
        mMap.put("name", displayName);
    }

    /**
     * Returns the backing map itself, so later setter calls and any changes the caller makes are
     * seen on both sides.
     */
    public Map<String, Object> getAsMap() {
        return mMap;
    }
}
