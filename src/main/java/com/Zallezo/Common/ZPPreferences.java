/*
 * Static helpers over one private SharedPreferences file named by ZP_PREF_KEY, reached through the
 * application context. Writes use apply, so the in-memory value changes at once and the disk write
 * happens in the background.
 */
package com.Zallezo.Common;

import android.content.Context;
import android.content.SharedPreferences;

public class ZPPreferences {

	/**
	 * Not final, so reassigning it sends every later read and write to a different file.
	 */
	public static String ZP_PREF_KEY = "com.ten20.zallezo";
	public static int ZP_PREF_DEFAULT_INT_VAL = -1;

	public static SharedPreferences getPreferences()
	{

		return ZPApplication.getContext().getSharedPreferences(ZP_PREF_KEY, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPreferencesEditor()
	{
		return getPreferences().edit();
	}

	public static boolean contains(String key) {
		
		SharedPreferences pref = getPreferences();
		return pref.contains(key);
	}
	
	public static void putString(String key, String value)
	{
		SharedPreferences.Editor editor = getPreferencesEditor();
		editor.putString(key, value).apply();
	}

	public static void putInt(String key, int value)
	{
		SharedPreferences.Editor editor = getPreferencesEditor();
		editor.putInt(key, value).apply();
	}

    public static void putLong(String key, long value)
    {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putLong(key, value).apply();
    }

	public static void putBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = getPreferencesEditor();
		editor.putBoolean(key, value).apply();
	}

	/**
	 * Reading a key stored with another type throws ClassCastException from SharedPreferences.
	 */
	public static String getString(String key)
	{
		SharedPreferences pref = getPreferences();
		return pref.getString(key, null);
	}

    /**
     * Missing keys read as 0 here, as null in getString and as false in getBoolean. This method
     * never returns null despite its boxed type.
     */
    public static Long getLong(String key)
    {
        SharedPreferences pref = getPreferences();
        return pref.getLong(key, 0L);
    }

	public static int getInt(String key, int defaultValue)
	{
		SharedPreferences pref = getPreferences();
		return pref.getInt(key, defaultValue);
	}

	public static boolean getBoolean(String key)
	{
		SharedPreferences pref = getPreferences();
		return pref.getBoolean(key, false);
	}

	public static void remove(String key) {
		getPreferencesEditor().remove(key).apply();
	}
}
