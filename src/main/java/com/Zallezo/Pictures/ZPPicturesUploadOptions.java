/*
 * Mutable inputs for one picture upload, passed to an uploader's start and handed back unchanged
 * in each listener callback.
 */
package com.Zallezo.Pictures;

import android.content.Context;

import java.io.File;

public class ZPPicturesUploadOptions {
	public File imageFileToUpload;
	public boolean shouldReplace;
	public String mediaId;
	public String uploadId;
	public String zallezoCode;
	public String visibility;
	public String description;
	public int retries;
	public Context context;
	public String userId;

}
