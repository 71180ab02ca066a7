/*
 * Adapts the Universal Image Loader library to the app's picture-loader interface by drawing
 * thumbnail and medium pictures into ImageViews and by letting callers add or drop entries in the
 * library's disk and memory caches. initialize must run once with a context before any display or
 * cache call, because every call goes through the library's singleton. A display call takes a
 * target size from the view and wraps the caller's listener so that a null listener is tolerated.
 * It then picks display options from the type and from who owns the zallezo, and gives the library
 * listeners that report progress and completion under the zallezo code. startTime and
 * isNotAddedToCache are instance fields reset on each load, so the most recent load on an instance
 * overwrites them.
 */
package com.Zallezo.Pictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;

public class ZPImageLoaderUIL implements ZPPicturesLoaderInterface
{
	private static final String TAG = ZPImageLoaderUIL.class.getSimpleName();
	private static final boolean DEBUG = ZPApplication.isDebugMode();
	/**
	 * Set at the start of each loadImage and read by uploadPictureMatrix to get the elapsed time,
	 * so it holds the start of the latest load on this instance.
	 */
	private long startTime = 0;
	private boolean isNotAddedToCache = false;

	// Singleton ImageLoader
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * Options for every type other than THUMBNAIL: the thumbnail placeholder shows while loading,
	 * on failure and for an empty URI, and images are kept on disk but not in the memory cache, so
	 * a redisplay reads them back from disk.
	 */
	DisplayImageOptions thumbnailNoMemoryOptions = new DisplayImageOptions.Builder() //
			.showImageOnFail(R.drawable.ic_picture_placeholder_thumbnail) //
			.showImageForEmptyUri(R.drawable.ic_picture_placeholder_thumbnail) //
			.showImageOnLoading(R.drawable.ic_picture_placeholder_thumbnail) //
			.cacheInMemory(false) //
			.cacheOnDisk(true) //
			.resetViewBeforeLoading(true).build(); //

	/**
	 * THUMBNAIL options for the logged-in user's own zallezo: cached in memory and on disk, and
	 * drawn with 8-pixel rounded corners.
	 */
	DisplayImageOptions thumbnailRoundedOptions = new DisplayImageOptions.Builder() //
			.showImageOnFail(R.drawable.ic_picture_placeholder_thumbnail) //
			.showImageForEmptyUri(R.drawable.ic_picture_placeholder_thumbnail) //
			.showImageOnLoading(R.drawable.ic_picture_placeholder_thumbnail) //
			.cacheInMemory(true) //
			.cacheOnDisk(true) //
			.resetViewBeforeLoading(true) //
			.displayer(new RoundedBitmapDisplayer(8)) //
			.build(); //

	/**
	 * THUMBNAIL options for anyone else's zallezo: the same caching and rounding, but the no-image
	 * drawable shows while loading, on failure and for an empty URI.
	 */
	DisplayImageOptions noImageOptions = new DisplayImageOptions.Builder() //
			.showImageOnFail(R.drawable.ic_no_image) //
			.showImageForEmptyUri(R.drawable.ic_no_image) //
			.showImageOnLoading(R.drawable.ic_no_image) //
			.cacheInMemory(true) //
			.cacheOnDisk(true) //
			.resetViewBeforeLoading(true) //
			.displayer(new RoundedBitmapDisplayer(8)) //
			.build(); //

	public ZPImageLoaderUIL()
	{

	}


	/**
	 * Must be called before the first display or cache call, since the library singleton needs a
	 * configuration first. Library logging follows the app's debug flag, and the method returns
	 * true in every case.
	 */
	public static boolean initialize(Context context)
	{
		// ImageLoader initialization
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
		ImageLoader.getInstance().init(config);

		L.writeDebugLogs(DEBUG);
		L.writeLogs(DEBUG);

		return true;
	}

	protected void displayPicture(String url, String type,
			ImageView imageview, final ZPPictureLoadingListener loadingListener, ZPPicturesManager.PictureLoaderOptions options)
	{
		// A view that has not been laid out yet reports 0, so either side being 0 selects the
		// fixed 1290x720 size. For example, a laid-out 300x200 view gives ImageSize(300, 200).
		int width = imageview.getWidth();
		int height = imageview.getHeight();
		ImageSize targetSize;
		if (width > 0 && height > 0)
		{
			targetSize = new ImageSize(width, height);
		} else
		{
			targetSize = new ImageSize(1290, 720);
		}

		// loadImage and the library listeners call their delegate with no null check, so this
		// wrapper is what lets callers pass a null listener.
		ZPPictureLoadingListener wrapper = new ZPPictureLoadingListener()
		{
			@Override
			public void onPictureLoadingProgress(String url, int progress, int total)
			{
				if (loadingListener != null)
					loadingListener.onPictureLoadingProgress(url, progress,
							total);
			}

			@Override
			public void onCompleted(String url, Bitmap bitmap,
					Exception exception)
			{
				if (loadingListener != null)
					loadingListener.onCompleted(url, bitmap, exception);
			}

		};

		loadImage(url, imageview, type, targetSize, wrapper, options);
	}

	/**
	 * type must be non-null, and options is only read for THUMBNAIL. THUMBNAIL with another user's
	 * zallezo gives noImageOptions, THUMBNAIL with the user's own zallezo gives the rounded options,
	 * and any other type gives the disk-only options.
	 */
	protected DisplayImageOptions getDisplayOptions(String type, ZPPicturesManager.PictureLoaderOptions options)
	{
		if (type.equals(ZPPicturesManager.THUMBNAIL) && ! options.isZallezoOwnedByLoggedInUser)
		{
			return noImageOptions;
		} else if (type.equals(ZPPicturesManager.THUMBNAIL))
		{
			return thumbnailRoundedOptions;
		} else
		{
			return thumbnailNoMemoryOptions;
		}
	}

	/**
	 * options must be non-null because options.zallezoCode is read for every type. listener must
	 * be non-null because the wrapper below calls it with no check.
	 */
	protected void  loadImage(final String url, ImageView imageview,
			String imageType, ImageSize targetSize, ZPPictureLoadingListener listener, ZPPicturesManager.PictureLoaderOptions options)
	{
		this.startTime = System.currentTimeMillis();

		final ZPPictureLoadingListener delegate = listener;

		ZPPictureLoadingListener wrapper = new ZPPictureLoadingListener()
		{
			@Override
			public void onPictureLoadingProgress(String url, int progress, int total)
			{
		    	delegate.onPictureLoadingProgress(url, progress, total);
			}
			

			@Override
			public void onCompleted(String url, final Bitmap bitmap, final Exception exception)
			{
		    	delegate.onCompleted(url, bitmap, exception);
			}
		};

		isNotAddedToCache = false;

		// A null url becomes "" only for the prefix test. The original url, which may be null, is
		// still what displayImage gets, and the empty-URI drawable of the chosen options covers
		// that case.
		String pictureUrl = (url == null)? "" : url;

		// Only MEDIUM pictures with http-prefixed URLs are checked. The flag becomes true only
		// when the disk cache returns a path whose file does not exist, and a null path leaves it
		// false.
		if (imageType.equals(ZPPicturesManager.MEDIUM) && pictureUrl.startsWith("http"))
		{
			File file = mImageLoader.getDiskCache().get(url);

			if (file != null && file.exists() == false)
			{
				isNotAddedToCache = true;
			} else
				isNotAddedToCache = false;

		}

		// Both listeners report options.zallezoCode to callers as the url, not the image URI being
		// loaded.
		ImageLoadingListener impl = createLoadingListener(options.zallezoCode, wrapper);
		ImageLoadingProgressListener impl2 = createProgressListener(options.zallezoCode, wrapper);

		// displayImage returns at once. Results arrive later through impl and impl2, so neither
		// this method nor displayPicture reports anything itself.
		mImageLoader.displayImage(url, imageview, getDisplayOptions(imageType, options), impl, impl2);

	}

	/**
	 * Elapsed seconds are measured from the last loadImage start, so 2500 ms gives 2.5. size is
	 * the model's default size divided by 1024 with the remainder dropped, so 150000 gives 146.
	 * Nothing is sent when the data store has no model for the code.
	 */
	private void uploadPictureMatrix(String url, String zallezoCode, int[] dimensions)
	{
		float duration = (System.currentTimeMillis() - this.startTime)/1000.0f;

		ZPZallezoModel zallezoModel = ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(ZPApplication.getContext(), zallezoCode);

		if(zallezoModel != null)
		{
			ZPPictureMatrixUploader.Options options = new ZPPictureMatrixUploader.Options();
			options.zallezo = zallezoCode;
			options.imageUrl = url;
			options.duration = duration;
			options.size = zallezoModel.getPictureModel().getDefaultSize()/1024;
			options.dimensions = dimensions;
			options.userObjectId = zallezoModel.getUserObjectId();
			options.isDownload = true;

			ZPPictureMatrixUploader.uploadPictureMatrix(options);
		}
	}
	
	@Override
	public void clearCache(String url)
	{
		// Deletes the disk-cache file first and then removes every memory-cache entry that was
		// made for that URI.
		File cacheFile = mImageLoader.getDiskCache().get(url);
		if(cacheFile.exists())
		{
			cacheFile.delete();
		}
		MemoryCacheUtils.removeFromCache(url, mImageLoader.getMemoryCache());
	}

	@Override
	public boolean addBitmapToCache(String url, Bitmap bitmap, boolean cacheInMemory)
	{
		try
		{
			if(cacheInMemory)
				mImageLoader.getMemoryCache().put(url, bitmap);
			
			mImageLoader.getDiskCache().save(url, bitmap);
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * url here is the zallezo code that loadImage passes. Both failure and success end in
	 * delegate.onCompleted, and start and cancellation are ignored, so a cancelled load never
	 * reports completion.
	 */
	protected ImageLoadingListener createLoadingListener(String url,
			ZPPictureLoadingListener listener)
	{

		final ZPPictureLoadingListener delegate = listener;
		final String pictureUrl = url;
		ImageLoadingListener impl = new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
			}

			@Override
			public void onLoadingFailed(String imageUri,
					View view, FailReason failReason)
			{
				// failReason.getCause() can be null, which gives an Exception with no cause, while
				// the bitmap passed on is always null.
				delegate.onCompleted(pictureUrl, null, new Exception(failReason.getCause()));
			}

			@Override
			public void onLoadingComplete(String imageUri,
					View view, Bitmap loadedImage)
			{
		    	delegate.onCompleted(pictureUrl, loadedImage, null);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
			}

		};

		return impl;
	}

	/**
	 * Forwards the library's current and total progress counts unchanged, but reports them under
	 * the zallezo code, not the image URI.
	 */
	ImageLoadingProgressListener createProgressListener(String url,
			ZPPictureLoadingListener listener)
	{
		final ZPPictureLoadingListener delegate = listener;
		final String pictureUrl = url;
		ImageLoadingProgressListener impl = new ImageLoadingProgressListener()
		{

			@Override
			public void onProgressUpdate(String imageUri,
					View view, int current, int total)
			{
		    	delegate.onPictureLoadingProgress(pictureUrl, current, total);
			}

		};

		return impl;
	}


	/**
	 * Entry point for thumbnails; the THUMBNAIL type selects one of the two rounded option sets,
	 * depending on ownership.
	 */
	@Override
	public void displayThumbnailImage(String url, ImageView imageview,
			ZPPictureLoadingListener listener, ZPPicturesManager.PictureLoaderOptions options)
	{
		displayPicture(url, ZPPicturesManager.THUMBNAIL, imageview, listener, options);
	}


	/**
	 * Entry point for medium pictures; MEDIUM selects the disk-only options and also turns on the
	 * disk-cache check in loadImage.
	 */
	@Override
	public void displayMediumImage(String url, ImageView imageview,
			ZPPictureLoadingListener listener, ZPPicturesManager.PictureLoaderOptions options)
	{
		displayPicture(url, ZPPicturesManager.MEDIUM, imageview, listener, options);
	}

	
}
