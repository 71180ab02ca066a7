/*
 * Callbacks through which an uploader reports progress and the final picture model or exception
 * for one upload's options.
 */
package com.Zallezo.Pictures;

public interface ZPPicturesUploadListener {
	void onUploadProgress(ZPPicturesUploadOptions options, int progress);
	void onUploadTaskCompleted(ZPPicturesUploadOptions options, ZPPictureModel pictureModel, Exception exception);
}
