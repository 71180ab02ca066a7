/*
 * Wraps the JSON for one picture: "default" and "thumbnail" sub-objects that each carry a "url", a
 * size under "default", and a top-level "media_id". Reads go through the base handler's dotted key
 * paths, and writes replace the sub-object under its key.
 */
package com.Zallezo.Pictures;

import com.Zallezo.Common.ZPJSONHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPPictureModel extends ZPJSONHandler
{
	/**
	 * Uses the first element of the "images" array of the media JSON, and returns null when that
	 * array or its first element is missing.
	 */
	public static ZPPictureModel createFromZallezoMedia(JSONObject medias)
	{
		JSONObject imageJSON = new ZPJSONHandler(medias).getJSONObjectAtIndex("images", 0);
		if (imageJSON != null)
		{
			return new ZPPictureModel(imageJSON);
		} else
		{
			return null;
		}
	}
	public ZPPictureModel(JSONObject data)
	{
		super(data);
	}
	
	/**
	 * An empty model gets both sub-objects with an empty url, so the url key paths resolve to ""
	 * from the start.
	 */
	public ZPPictureModel()
	{
		super(new JSONObject());
		setDefaultUri("");
		setThumbnailUri("");
	}
	
	/**
	 * Reads "default.size" as an Integer and returns 0 when the key path is missing.
	 */
	public int getDefaultSize()
	{
		try
		{
			Object object = super.getObjectForKeyPath("default.size"); 
			if(object != null)
				return ((Integer)object).intValue();
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return 0;
		
	}
	public String getDefaultUri()
	{
		return super.getStringForKeyPath("default.url");
	}
	

	public String getThumbnailUri()
	{
		return super.getStringForKeyPath("thumbnail.url");
	}
	
	public void setMediaId(String mediaId)
	{
		this.put("media_id", mediaId);
	}
	
	public String getMediaId()
	{
		return super.getString("media_id");
	}
	
	public void setDefaultUri(String uri)
	{
		setUrlForKey("default", uri);
	}
	
	public void setThumbnailUri(String uri)
	{
		setUrlForKey("thumbnail", uri);
	}
	
	/**
	 * Reuses the existing sub-object when there is one, so other keys in it such as "size" are
	 * kept, and creates a new one only when the key is absent.
	 */
	protected void setUrlForKey(String key, String value)
	{
		JSONObject dict = getJSONObject(key);
		
		if (dict == null)
		{
			dict =new JSONObject();
		} 
		
		try
		{
			dict.put("url", value);
			super.put(key, dict);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
}
