/*
 * Wraps one mutable JSONObject and reads it without throwing. Each typed getter catches
 * JSONException, prints it only in debug builds, and returns a fallback instead: "" or null for
 * strings, 0, false or null. getObjectForKeyPath walks dot-separated paths through nested objects,
 * and getStringForKeyPath builds on it; ZPEndPoints reads its settings this way.
 */
package com.Zallezo.Common;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPJSONHandler {

	private static final boolean DEBUG = ZPBuildConfig.isDebugMode();
	private static final String TAG = "ZPJSONHandler";

	private JSONObject mData = null;

	/**
	 * Chooses the getString fallback for a missing or non-convertible key: "" when true, which is
	 * the default, and null when false.
	 */
	private boolean mCanReturnEmptyString = true;
	
	public ZPJSONHandler() {
		setData(new JSONObject());
	}
	
	public ZPJSONHandler(String data) throws JSONException {
		setData(new JSONObject(data));
	}
	
	public ZPJSONHandler(JSONObject data) {
		setData(data);
	}

	public void setData(JSONObject data) {
		this.mData = data;
	}

	@SuppressWarnings("unused")
	public final JSONObject getData() {
		return mData;
	}
	
	@SuppressWarnings("unused")
	public void setCanReturnEmptyString(boolean canReturnEmptyString) {
		mCanReturnEmptyString = canReturnEmptyString;
	}

	@SuppressWarnings({ "unused", "WeakerAccess" })
	public void put(String key, Object value) {
		try {
			mData.put(key, value);
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unused")
	public boolean has(String key) {
		return mData.has(key);
	}
	
	public void clear() {
		// Replaces the object rather than emptying it, so a JSONObject already handed out by
		// getData keeps its old contents.
		mData = new JSONObject();
	}
	
	@Override
	@Nullable
	public String toString() {
		return mData.toString();
	}

	@SuppressWarnings("WeakerAccess")
	public final String getString(String name) {
		String retVal;

		try {
			retVal = mData.getString(name);
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			retVal = mCanReturnEmptyString ? "" : null;
		}

		return retVal;
	}

	@SuppressWarnings("unused")
	public int getInt(String name) {
		int retVal;

		try {
			retVal = mData.getInt(name);
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			retVal = 0;
		}

		return retVal;
	}

	public final boolean getBoolean(String name) {
		boolean retVal;

		try {
			retVal = mData.getBoolean(name);
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			retVal = false;
		}

		return retVal;
	}

	@Nullable
	public final JSONArray getJSONArray(String name) {
		JSONArray retVal;

		try {
			retVal = mData.getJSONArray(name);
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			retVal = null;
		}

		return retVal;
	}


	public final JSONObject getJSONObjectAtIndex(String name, int index) {
		JSONObject retVal;

		try {
			
			JSONArray data = mData.getJSONArray(name);

			boolean isValid = data != null
					&& data.length() > 0;

			// An empty array gives null. An index past the end makes getJSONObject throw, and the
			// catch maps that to null too.
			retVal = isValid ? data.getJSONObject(index) : null;

		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			retVal = null;
		}

		return retVal;
	}

	public final JSONObject getJSONObject(String name) {
		JSONObject retVal;

		try {
			retVal = mData.getJSONObject(name);
		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			retVal = null;
		}

		return retVal;
	}

	public <T> List<T> covertToList(JSONArray jsonArray) {
		ArrayList<T> resultList = new ArrayList<>();

		int length = jsonArray.length();

		try {
			for (int i = 0; i < length; i++) {
				// The cast is unchecked under erasure, so an element of the wrong type is not
				// caught here but only where the caller uses it. Any exception inside the loop
				// returns null, not a partial list.
				@SuppressWarnings("unchecked")
				T obj = (T)jsonArray.get(i);
				resultList.add(obj);
			}
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			return null;
		}

		return resultList;
	}

	// This method doesn't take into account lists
	public final Object getObjectForKeyPath(JSONObject object, String keyPath){
		Object resultObject;

		// TextUtils.split takes a regular expression, hence the escaped dot.
		List<String> pathList = Arrays.asList(TextUtils.split(keyPath, "\\."));

		// A single segment is read straight from the object and may be any JSON value.
		if (pathList.size() == 1) {
			try {
				return object.get(keyPath);
			} catch (JSONException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				return null;
			}
		}

		ListIterator<String> it = pathList.listIterator();

		try {
			JSONObject jsonObject = null;

			while(it.hasNext()) {
				String keyToCheck = it.next();

				// Every segment but the last must name a nested JSONObject. For "a.b.c" the loop
				// descends into "a", then "b", and returns the value of "c". A missing key or a
				// non-object step throws and ends in null.
				if (it.hasNext()) {
					if (jsonObject == null) {
						jsonObject = object.getJSONObject(keyToCheck);
					} else {
						jsonObject = jsonObject.getJSONObject(keyToCheck);
					}
				} else {
					return jsonObject.get(keyToCheck);
				}
			}

			// Reached only for an empty key path
			resultObject = null;

		} catch (JSONException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			resultObject = null;
		}

		return resultObject;
	}

	public final Object getObjectForKeyPath(String keyPath) {
		return getObjectForKeyPath(mData, keyPath);
	}

	public final String getStringForKeyPath(String keyPath) {
		Object result = getObjectForKeyPath(keyPath);
		// A non-string value throws ClassCastException instead of returning null.
		return (result != null ? (String)result : null);
	}

}
