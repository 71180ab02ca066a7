/*
 * A JSON-backed record of one picture upload: the local file URI, zallezo code, upload id, status,
 * operation, media id and payload. It is Parcelable so that it can travel in Intent extras to the
 * upload service and back in its notifications and broadcasts. The parcel form is the whole JSON
 * as a single string, and unparcelling parses that string back into a new model. If the parcelled
 * text is not valid JSON, createFromParcel returns null, and any reader of that extra then gets
 * null.
 */
package com.Zallezo.Pictures;

import android.os.Parcel;
import android.os.Parcelable;

import com.Zallezo.Common.ZPJSONHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPPictureUploadModel extends ZPJSONHandler implements Parcelable
{
	/**
	 * Values for the "operation" key. The upload service replaces an existing picture only for
	 * "replace" together with a non-empty media id.
	 */
	public static final String add = "add";
	public static final String replace = "replace";


	 public static final Parcelable.Creator<ZPPictureUploadModel> CREATOR = new Parcelable.Creator<ZPPictureUploadModel>()
	 {
	     // Reads the single string that writeToParcel wrote; the two methods must keep the same
	     // format.
	     public ZPPictureUploadModel createFromParcel(Parcel in)
	     {
	    	 
	     	JSONObject objectFromJSON;
			try
			{
				objectFromJSON = new JSONObject(in.readString());
			} catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
	
	     	ZPPictureUploadModel pictureModel = new ZPPictureUploadModel(objectFromJSON);
	 		return pictureModel;
	     }
	
	     public ZPPictureUploadModel[] newArray(int size)
	     {
	         return null;
	     }
	 };
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The whole model is written as JSON text, so every key survives the trip through a
		// parcel, but only as a copy.
		dest.writeString(getData().toString());	
	}
	
	public ZPPictureUploadModel()
	{
		super(new JSONObject());
	}
	
	public ZPPictureUploadModel(JSONObject data)
	{
		super(data);
	}

	/**
	 * Holds a URI string. The upload service passes it to URI.create and then to new File(URI), so
	 * it must be an absolute "file:" URI.
	 */
	public String getAbsolutePathUri()
	{
		return super.getString("abs_path");
	}
	
	public void setAbsolutePathUri(String uri)
	{
		super.put("abs_path", uri);
	}
		
	public String getZallezoCode()
	{
		return super.getString("zallezo");
	}
	
	public void setZallezoCode(String zallezoCode)
	{
		super.put("zallezo", zallezoCode);
	}

	public String getUploadId()
	{
		return super.getString("upload_id");
	}

	public void setUploadId(String uploadId)
	{
		super.put("upload_id", uploadId);
	}

	public String getStatus()
	{
		return super.getString("status");
	}

	/**
	 * Writes the same "status" key that getStatus reads.
	 */
	public void setUploadStatus(String status)
	{
		super.put("status", status);
	}
	
	public void setOperation(String operation)
	{
		super.put("operation", operation);
	}
	
	public void setMediaId(String mediaId)
	{
		super.put("media_id", mediaId);
	}

	public String getMediaId()
	{
		return super.getString("media_id");
	}

	public String getOperation()
	{
		return super.getString("operation");
	}
	
	public JSONObject getPayloadJSON()
	{
		return super.getJSONObject("payload");
	}

	public void setPayloadJSON(JSONObject json)
	{
		super.put("payload", json);
	}

}
