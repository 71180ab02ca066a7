/*
 * Wraps one raw JSON record and exposes typed getters and setters over its keys. Every setter
 * writes straight into that same JSONObject, so getData, toJSONString, toMap and parceling all see
 * the latest edits. Parceling writes the JSON as a single string and rebuilds a new model from it.
 * The address and picture model are cached beside the JSON, and setAddress and the picture setters
 * write them back into it. Ownership checks compare the stored user id with the user from
 * ZPUserManagerProvider, which is fetched when the model is created.
 */
package com.Zallezo.Model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Pictures.ZPPictureModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPZallezoModel implements Parcelable{
	
	private static final boolean DEBUG = ZPApplication.isDebugMode();
	private static final String TAG = ZPZallezoModel.class.getSimpleName();

    /**
     * Returns null instead of a model when the parceled string is not valid JSON, so code reading
     * from a parcel must handle null.
     */
    public static final Parcelable.Creator<ZPZallezoModel> CREATOR = new Parcelable.Creator<ZPZallezoModel>() {
        public ZPZallezoModel createFromParcel(Parcel in) {
            JSONObject json;
            try {
                json = new JSONObject(in.readString());
            }
            catch (JSONException e) {
                if (DEBUG)
                    Log.d(TAG, e.getMessage());
                return null;
            }
            return new ZPZallezoModel(json);
        }

        public ZPZallezoModel[] newArray(int size) {
            return null;
        }
    };

    /**
     * Filled by getAddress on first use and replaced by setAddress; a plain put to "address"
     * leaves it unchanged.
     */
    private ZPAddress mAddressObj = null;
    
    private ZPUserManagerInterface mUser =  ZPUserManagerProvider.getUser();
    private ZPPictureModel __mPictureModel = null;
    
    
    private JSONObject mData; // Raw Zallezo Data...
    
	public ZPZallezoModel() {
		mData = new JSONObject();
	}
	
	/**
	 * Keeps the given object itself, not a copy, so edits through this model show up in the
	 * caller's JSONObject, and the reverse.
	 */
	public ZPZallezoModel(JSONObject json) {
		this.mData = json;
	}
	
	@Override
	public int describeContents() {
		return 0;  // No file descriptors are written to the parcel.
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mData.toString());
	}

	/**
	 * Gives null both when the key is absent and when mData.get fails, so callers cannot tell the
	 * two apart.
	 */
	protected Object getRawValue(String key) {
		if (!contains(key))
			return null;
		
		Object val = null;
		try {
			val = mData.get(key);
		} catch (JSONException e) {
			if (DEBUG) Log.d(TAG, e.getMessage());
		}
		
		return val;
	}
	
	/**
	 * Any non-string value yields the empty string rather than its text; for example, {"title": 5}
	 * gives "" from getTitle.
	 */
	protected String getStringValue(String key) {
		Object value = getRawValue(key) ;
		if (value!=null && value instanceof String) {
			return (String)value;
		}
		
		return "";
	}
	
	/**
	 * A JSONException from put, such as one for a NaN double, is swallowed and logged only in
	 * debug mode, and the key keeps its old value.
	 */
	public void put(String key, Object value) {
		try {
			mData.put(key, value);
		} catch (JSONException e) {
			if (DEBUG) Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Returns -1 when "location" or its "latitude" is missing or not numeric; getLongitude does
	 * the same for the other coordinate.
	 */
	private double getLatitude() {
		try {
			JSONObject locationObj = mData.getJSONObject("location");
			return locationObj.getDouble("latitude");
		} catch (JSONException e) {
			if (DEBUG) Log.d(TAG, e.getMessage());
		}
		return -1;
	}
	
	private double getLongitude() {
		try {
			JSONObject locationObj = mData.getJSONObject("location");
			return locationObj.getDouble("longitude");
		} catch (JSONException e) {
			if (DEBUG) Log.d(TAG, e.getMessage());
		}
		return -1;
	}
	
	public boolean contains(String key) {
		return mData.has(key);
	}
	
	public JSONObject getData() {
		return mData;
	}
	
	public String toJSONString() {
		return mData.toString();
	}
	
	/*
	 * Utility function to convert Zallezo Data to local HashMap<String, Object>
	 *  */
	public HashMap<String, Object> toMap() throws JSONException {
		// Values go into the map as stored, so nested objects stay JSONObject or JSONArray rather
		// than becoming maps.
		HashMap<String, Object> map =  new HashMap<String, Object>();
		
		JSONObject data = getData();
		Iterator<?> keys = data.keys();
		
		while(keys.hasNext()) {
			String key = (String)keys.next();
			
			Object value = data.get(key);
			
			map.put(key, value);
		}
		return map;
	}
	
	public String getObjectId() {
		return (String) getRawValue("_id");
	}

	public String getZallezoCode() {
		return (String) getRawValue("zallezo");
	}
	
	/**
	 * Read from mData on every call, not cached; a missing coordinate appears as -1.
	 */
	public LatLng getLocation() {
		return new LatLng(getLatitude(), getLongitude());
	}
	
	/**
	 * Replaces the whole "location" object, so any other keys it held are dropped.
	 */
	public void setLocation(LatLng latlng) {
		try {
			JSONObject locationObj = new JSONObject();
			locationObj.put("latitude", latlng.latitude);
			locationObj.put("longitude", latlng.longitude);
			
			mData.put("location", locationObj);
		}
		catch (JSONException e) {
			if (DEBUG) Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Whenever no stored value is found, the current clock time is returned, so two calls on such
	 * a model give different values.
	 */
	public Long getTimeStamp() {
		if (mData.has("timeStamp")) {
			Long l = (Long)getRawValue("timeStamp");
			
			if (l!=null)
				return l;
			
			if (l==null)
				return (new Date()).getTime();
		}
		return (new Date()).getTime();
	}
	
	/**
	 * Built only once: from the stored "address" object if there is one, otherwise from an empty
	 * object.
	 */
	public final ZPAddress getAddress() {
		if (mAddressObj == null) {
			if (getRawValue("address")!=null) {
				mAddressObj = new ZPAddress((JSONObject)getRawValue("address"), "ZPZallezoModel>>getAddress>>if");
			}
			else {
				mAddressObj = new ZPAddress(new JSONObject(), "ZPZallezoModel>>getAddress>>else");
			}
		}
		return mAddressObj;
	}
	

	public void setAddress(ZPAddress mAddressObj, String tag) {
		Log.e(TAG, "setAddress: " + tag);
			
		this.mAddressObj = mAddressObj;
		// A null address clears the cache and, because JSONObject.put with a null value removes
		// the mapping, also drops the "address" key.
		if (mAddressObj!=null)
			put("address", mAddressObj.toJSONObject());
		else
			put("address", null);
	}
	
	public String getTitle() {
		return getStringValue("title");

	}
	
	public void setTitle(String title) {
		put("title", title);
	}
	
	public int getType() {
		// Without the key, type 2, as the server converter and the create screen give
		Number number = (Number)getRawValue("zp_type");
		return number == null ? 2 : number.intValue();
	}
	
	public final String getAssumedType() {
		return getStringValue("assumed_type");
	}
	
	public void setType(int type) {
		put("zp_type", type);
	}
	
	public String getCountrycode() {
		return (String)getRawValue("countrycode");
	}
	
	public void setCountrycode(String cc) {
		put("countrycode", cc);
	}
	
	public final String getURLString() {
		return getStringValue("zp_url");
	}

	@Nullable
	public final JSONObject getMapInfo() {

        // Yields null when "map_info" is absent or is not a JSON object; getMapInfoValue, hasZoom,
        // getZoom and getMapType all build on this.
        if (contains("map_info")) {
            try {
                return mData.getJSONObject("map_info");
            } catch (JSONException e) {
                if (DEBUG) Log.d(TAG, e.getMessage());
            }
        }

        return null;
    }

    public void setMapInfo(JSONObject object) {
        put("map_info", object);
    }

    public Object getMapInfoValue(String key) {
        JSONObject mapInfo = getMapInfo();
        if (mapInfo != null) {
            try {
                return mapInfo.get(key);
            }
            catch (JSONException e) {
                if (DEBUG)
                    Log.d(TAG, e.getMessage());
            }
        }

        return null;
    }

    public void setMapSrc(String src) {
        put("map_src", src);
    }

    /**
     * @return the stored map source. Otherwise empty String.
     */
    public String getMapSrc() {
        return getStringValue("map_src");
    }

    /**
     * @return whether or not this model has zoom info.
     */
    public boolean hasZoom() {
        return getMapInfoValue("zoom") != null;
    }

    /**
     * @return Default is 17.
     */
    public float getZoom() {
        Object value = getMapInfoValue("zoom");

        // The match is on the exact boxed class. For example, 15 stored as an Integer gives 15.0f
        // and 15.5 stored as a Double gives 15.5f, while a Long or a String falls through to 17.
        if (value == null)
            return 17;
        else if (value.getClass().equals(Integer.class))
            return ((Integer) value).floatValue();
        else if (value.getClass().equals(Double.class))
            return ((Double) value).floatValue();
        else if (value.getClass().equals(Float.class))
            return ((Float) value);

        return 17;
    }

    /**
     * Falls back to GoogleMap.MAP_TYPE_NORMAL when map_info has no "map_type".
     */
    public int getMapType() {
        Object value = getMapInfoValue("map_type");
        if (value != null)
            return (Integer) value;

        return GoogleMap.MAP_TYPE_NORMAL;
    }
	
	@SuppressLint("SimpleDateFormat")
	public String getDisplayTimestamp() {
		// Only the part before the first "T" is used. If it has at least three dash-separated
		// pieces, it is parsed as yyyy-MM-dd and reformatted as MMM dd, yyyy; any other input,
		// including a non-string updatedAt, leaves the empty string.
		String created = "";
		
		if (contains("updatedAt")) {
			String updatedAt = getStringValue("updatedAt");
			
			if (!TextUtils.isEmpty(updatedAt)) {
				String[] parts = updatedAt.split("T");
				
				String datestr = "";
				
				if (parts.length > 0) {
					datestr = parts[0];
				}
				
				if (datestr!=null && datestr.split("-").length>=3) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					
					Date date;
					try {
						date = formatter.parse(datestr);
						
						if (date!=null) {
							formatter = new SimpleDateFormat("MMM dd, yyyy");
							
							created =  formatter.format(date);
						}
					} catch (ParseException e) {
						
						if (DEBUG)
							Log.d(TAG, e.getMessage());
					}
					
					
				}
				
			}

		}
		return created;
	}
	
	public void setUserObjectId(String user_objectId) {
		put("user_objectid", user_objectId);
	}

	public final String getUserObjectId() {
		return (String) getRawValue("user_objectid");
	}

	
	public boolean isOwnedbyLoggedInUser() {
		String userObjId = getUserObjectId();
		
		if (userObjId != null && !userObjId.isEmpty()) {
			if (userObjId.equals(mUser.getObjectId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ownership is checked first. After that, type 1 passes, other odd types fail and even types
	 * pass; for example, type 2, which is also the default when "zp_type" is missing, gives 2%2=0
	 * and so returns true, while type 3 gives 1 and returns false.
	 */
	public boolean canUpdateToServer() {
		
		if (!isOwnedbyLoggedInUser())
			return false;
		
		if (getType() == 1)
			return true;
				
		return getType()%2 != 1;
	}
	
	public String getDefaultImageUri() {
		if (getPictureModel() != null){
			return getPictureModel().getDefaultUri();
		}
		return "";
	}

	public String getThumbnailImageUri() {
		if (getPictureModel() != null){
			return getPictureModel().getThumbnailUri();
		}
		return "";
	}
	
	/**
	 * getPictureModel supplies a model on demand, even when there is no media yet. A null argument
	 * leaves that URI as it was, and the result is written back into the JSON through
	 * syncPictureModel in every case.
	 */
	public void setImageUri(String defaultUri, String thumbUri) {
		if (defaultUri!=null) {
			getPictureModel().setDefaultUri(defaultUri);
		}
		
		if (thumbUri!=null)  {
			getPictureModel().setThumbnailUri(thumbUri);
		}
		
		syncPictureModel();
	}
	
	/**
	 * Passing null clears the cache, and syncPictureModel then removes "zallezo_media" from the
	 * data entirely.
	 */
	public void setPictureModel(ZPPictureModel mPictureModel) {
		this.__mPictureModel = mPictureModel;
		syncPictureModel();
	}
	
	/**
	 * Created lazily and cached. getJSONObject throws when "zallezo_media" is absent, so the catch
	 * block supplies an empty model.
	 */
	public ZPPictureModel getPictureModel() {
		try {

			if (__mPictureModel==null) {
				JSONObject zallezoData = mData.getJSONObject("zallezo_media");
				
				if (zallezoData!=null) {
					__mPictureModel = ZPPictureModel.createFromZallezoMedia(zallezoData);
				}
				else {
					__mPictureModel = new ZPPictureModel();
				}
			}
			
		} catch (JSONException e) {
			__mPictureModel = new ZPPictureModel();
		}
		return __mPictureModel;
	}
	
	// Writes the picture model's data back as the first image in "zallezo_media", or removes it if there is none
	protected void syncPictureModel() {
		
		if (__mPictureModel != null) {
			JSONObject pictureModel = __mPictureModel.getData();
			
			try {
				// Only slot 0 of "images" is overwritten, so further images and other keys of an
				// existing "zallezo_media" are kept.
				JSONObject zallezoData = mData.has("zallezo_media") ? zallezoData = mData.getJSONObject("zallezo_media") : new JSONObject();
				JSONArray media = zallezoData.has("images")  ? media = zallezoData.getJSONArray("images") : new JSONArray();
				
				media.put(0, pictureModel);
				zallezoData.put("images", media);
				
				put("zallezo_media", zallezoData);
			} catch (JSONException e) {
				if (DEBUG) Log.d(TAG, e.getMessage());
			}
			
		}
		else {
			if (contains("zallezo_media")) {
				mData.remove("zallezo_media");
			}
		}
	}

	public long getCreatedAtTime() {
		try {
			// Any failure returns 0, and the stack trace is printed every time, whether or not
			// DEBUG is set.
			return this.mData.getLong("createdAt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public long getUpdateAtTime() {
		try {
			// getDisplayTimestamp reads this same key only when it is a string, so a numeric
			// "updatedAt" gives a time here but an empty display string.
			return this.mData.getLong("updatedAt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	public double getVersion() {
		try {
			// A missing or non-numeric "version" gives 0.0.
			return this.mData.getDouble("version");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0.0;
	}
	
	


}
