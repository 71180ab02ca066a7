/*
 * Sends one metrics record per picture load to the Parse backend as a "PictureMetrics" object,
 * built from an Options holder and topped up with the app version, the device type and the network
 * type. saveEventually queues the save and retries it later if it cannot run now, and the callback
 * only logs in debug builds.
 */
package com.Zallezo.Pictures;

import android.util.Log;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Arrays;

public class ZPPictureMatrixUploader
{
	private static final String TAG = ZPPictureMatrixUploader.class.getSimpleName();
	private static final boolean DEBUG = ZPApplication.isDebugMode();
	
	static String getTag()
	{
		return TAG;
	}

	/**
	 * Plain holder filled field by field by callers in this package. dimensions must hold at least
	 * two values, since the upload reads the values at index 0 and index 1.
	 */
	public static final class Options
	{
		String zallezo;
		String imageUrl;
		float duration;
		int size;
		String userObjectId;
		boolean isDownload;
		
		int[] dimensions;
	}

	public static void uploadPictureMatrix(Options options)
	{
		ParseObject object = new ParseObject("PictureMetrics");

		object.put("zallezo", options.zallezo);
		object.put("image_url", options.imageUrl);
		object.put("duration", options.duration);
		object.put("size", options.size);

		// Only the first two values are stored, as a two-element list. A null array or one with
		// fewer than two values throws here, before anything is queued.
		object.put("dimensions", Arrays.asList(options.dimensions[0], options.dimensions[1]));

		object.put("app_version", ZPApplication.getVersionName());
		object.put("device_type", "android");
		object.put("user_objectid", options.userObjectId);
		object.put("network", ZPDeviceInfo.getNetworkConnectionType(ZPApplication.getContext()));
		object.put("is_download", options.isDownload);
		
		// Returns at once. The outcome reaches only the callback, which logs in debug builds and
		// does not retry or report to the caller.
		object.saveEventually(new SaveCallback() {
			
			@Override
			public void done(ParseException e)
			{
				if(e == null)
				{
					if(DEBUG)
						Log.d(getTag(), "Picture matrix uploaded to server.");
				}
				else
				{
					if(DEBUG)
						Log.d(getTag(), "Error uploading picture matrix");
				}
			}
		});
		
	}
}
