/*
 * Contract for loaders that show a remote picture in an ImageView at thumbnail or medium size,
 * report progress and completion through a ZPPictureLoadingListener, and add or clear cached
 * bitmaps by URI.
 */
package com.Zallezo.Pictures;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ZPPicturesLoaderInterface {
	
	// Callback 
	public static interface ZPPictureLoadingListener {
		public void onCompleted(String parameter, Bitmap response, Exception e);

		public void onPictureLoadingProgress(String uri, int current, int total);
	}
	
	public void displayThumbnailImage(String url, ImageView targetImageView,
			ZPPictureLoadingListener listener, ZPPicturesManager.PictureLoaderOptions options);

	public void displayMediumImage(String url, ImageView targetImageView,
			ZPPictureLoadingListener listener, ZPPicturesManager.PictureLoaderOptions options);

	
	public void clearCache(String uri);

	public boolean addBitmapToCache(String uri, Bitmap bitmap, boolean highRes);
	

}
