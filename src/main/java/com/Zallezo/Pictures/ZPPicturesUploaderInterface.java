package com.Zallezo.Pictures;

/**
 * Common contract for picture uploaders; results arrive through the listener given to start.
 */
public interface ZPPicturesUploaderInterface {
	/**
	 * Start Picture Upload Options.
	 * 
	 * @param options
	 * @param callback
	 */
	void start(ZPPicturesUploadOptions options, ZPPicturesUploadListener callback);

	/**
	 * Cancel all upload tasks
	 * 
	 */
	void cancel();
}
