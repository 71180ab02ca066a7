/*
 * An Android service that runs picture uploads, each started by an intent carrying a
 * ZPPictureUploadModel in the "uploadModel" extra. Each start builds upload options from the
 * model, marks the upload "uploading" in the data store, and starts an uploader keyed by upload id
 * that calls back with progress and completion. Completion runs on a new thread. It records
 * "completed" and puts the new picture into the loader caches, or it records "pending", broadcasts
 * the failure and shows a retry notification. The fields startIntent, uploadModel and
 * notificationBuilder hold the latest start's values and are shared by every upload, and the
 * service stops itself once no uploader is left.
 */
package com.Zallezo.Pictures;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs one upload per start command for the model in the "uploadModel" extra. Progress and results
 * go to a notification keyed by the zallezo code's hash.
 */
public class ZPPictureUploadService extends Service implements ZPPicturesUploadListener
{
	private static final String TAG = ZPPictureUploadService.class
			.getSimpleName();
	private static final boolean DEBUG = ZPApplication.isDebugMode();

	/**
	 * Overwritten by each start command, so they describe only the latest start while earlier
	 * uploads may still be running.
	 */
	Intent startIntent;
	ZPPictureUploadModel uploadModel;
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;

	/**
	 * Uploaders still running, keyed by upload id. An empty map is the signal that the service may
	 * stop, and onDestroy cancels whatever is left.
	 */
	HashMap<String, ZPPicturesUploaderInterface> uploaders = new HashMap<String, ZPPicturesUploaderInterface>();
	/**
	 * Start intents kept per upload id, so completion can read its own upload's extras rather than
	 * the latest start's.
	 */
	HashMap<String, Intent> startIntents = new HashMap<String, Intent>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		startIntent = intent;
		uploadModel = intent.getParcelableExtra("uploadModel");

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A new builder on each start replaces the one that earlier uploads' progress and
		// completion notices use.
		notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext()) //
				.setContentTitle("Zallezo") //
				.setContentText("Zallezo") //
				.setSmallIcon(R.drawable.ic_systray);

		// Retry taps from the failure notification set this extra. If the zallezo was deleted in the
		// meantime, nothing is uploaded, and the service stops unless another upload runs.
		String resumedUploadToast = startIntent
				.getStringExtra(ZPConstants.BundleKeys.uploadResumedToast);
		if (!TextUtils.isEmpty(resumedUploadToast))
		{
			if (!ZPZallezoManager.getSharedInstance().isZallezoExists(
					uploadModel.getZallezoCode()))
			{
				Toast.makeText(this, "This zallezo has already been deleted.",
						Toast.LENGTH_LONG).show();
				// Another upload may still be running, so the service stops only when the map is
				// empty.
				if (uploaders.isEmpty()) stopSelf();
				return Service.START_NOT_STICKY;
			}

			Toast.makeText(this, resumedUploadToast, Toast.LENGTH_SHORT).show();
		}

		startUpload();

		// If the process is killed before stopSelf, the system restarts the service and delivers
		// this same intent again, which starts the upload again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		// Cancels every running uploader and clears the map through the iterator.
		Iterator<Map.Entry<String, ZPPicturesUploaderInterface>> iterator = uploaders
				.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, ZPPicturesUploaderInterface> pairs = iterator
					.next();
			ZPPicturesUploaderInterface uploadInterface = pairs.getValue();
			uploadInterface.cancel();
			iterator.remove(); // avoids a
								// ConcurrentModificationException
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Reads the uploadModel and startIntent fields, so it must run right after onStartCommand sets
	 * them and before any later start.
	 */
	void startUpload()
	{
		ZPPicturesUploadOptions options = new ZPPicturesUploadOptions();
		options.context = getApplicationContext();
		options.description = "zallezo_image";
		options.userId = ZPUserManagerProvider.getUser().getUserId();
		options.zallezoCode = uploadModel.getZallezoCode();
		options.uploadId = uploadModel.getUploadId();

		// new File(URI) throws IllegalArgumentException unless the URI is absolute and uses the
		// "file" scheme.
		URI uri = URI.create(uploadModel.getAbsolutePathUri());

		options.imageFileToUpload = new File(uri);

		// Replacement needs both the "replace" operation and a non-empty media id; any other case
		// sets shouldReplace to false. The operation must be set, since equals is called on it.
		if (uploadModel.getOperation().equals(ZPPictureUploadModel.replace)
				&& !TextUtils.isEmpty(uploadModel.getMediaId()))
		{
			options.mediaId = uploadModel.getMediaId();
			options.shouldReplace = true;
		} else
		{
			options.shouldReplace = false;
		}
		options.retries = 2;

		// Marked "uploading" before the uploader starts; completion later changes it to
		// "completed" or "pending".
		ZPDataStoreProvider
				.getDefaultDataStore()
				.onUploadStatusChanged(options.context,
						"uploading", options.zallezoCode, options.uploadId);

		ZPPicturesUploaderInterface uploader = createUploader();
		// Both maps are filled before start, because onUploadTaskCompleted looks up the start
		// intent by upload id and would get null if the callback came first.
		uploaders.put(options.uploadId, uploader);
		startIntents.put(options.uploadId, startIntent);
		uploader.start(options, this);
	}

	/**
	 * A cancelable notice gets a tap intent that restarts this service with the resumed-upload
	 * toast and the model. The request code is the notification id, so each zallezo has its own
	 * PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. The content intent and
	 * auto-cancel stay on the shared builder for later notify calls.
	 */
	synchronized void showNotification(String title, String message, boolean cancelable,
			ZPPictureUploadModel uploadModel)
	{
		if (cancelable)
		{
			Intent intent = new Intent(this, ZPPictureUploadService.class);
			intent.putExtra(ZPConstants.BundleKeys.uploadResumedToast,
					"Upload started...");

			intent.putExtra("uploadModel", uploadModel);
			PendingIntent pendingIntent = PendingIntent.getService(this, getNotificationId(uploadModel),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.setContentIntent(pendingIntent);
			notificationBuilder.setAutoCancel(true);
		}

		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationManager
				.notify(getNotificationId(uploadModel), notificationBuilder.build());
	}

	/**
	 * Uses the uploadModel field, so progress from any running upload is shown on the notification
	 * of the zallezo from the latest start, as a determinate bar out of 100.
	 */
	synchronized void updateProgress(int progress)
	{
		notificationBuilder.setContentText("Uploading picture");
		notificationBuilder.setProgress(100, progress, false);
		notificationManager
				.notify(getNotificationId(uploadModel), notificationBuilder.build());
	}

	/**
	 * One notification per zallezo. A later upload for the same code replaces it.
	 */
	int getNotificationId(ZPPictureUploadModel uploadModel)
	{
		return uploadModel.getZallezoCode().hashCode();
	}

	@Override
	public void onUploadProgress(ZPPicturesUploadOptions options, int progress)
	{
		updateProgress(progress);
	}

	@Override
	public void onUploadTaskCompleted(final ZPPicturesUploadOptions options,
			final ZPPictureModel pictureModel, final Exception exception)
	{
		// The entry is removed before the emptiness check below, so lastUpload is true only when
		// no other upload is still registered.
		if (uploaders.containsKey(options.uploadId))
		{
			uploaders.remove(options.uploadId);
		}
		// This upload's own start intent and model: the fields hold the latest start's. The
		// service stops only once no other upload is running.
		final Intent startIntent = startIntents.get(options.uploadId);
		// The model comes from this upload's own start intent, so the notification id and the
		// broadcast match this upload's zallezo.
		final ZPPictureUploadModel uploadModel = startIntent.getParcelableExtra("uploadModel");
		// Computed now on the calling thread, not inside the worker, so a start that happens
		// meanwhile does not change this decision.
		final boolean lastUpload = uploaders.isEmpty();

		// Completion work runs on a new thread; after the last upload every path ends with stopSelf.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// If the zallezo was deleted during the upload, nothing is recorded or cached.
				if (false == ZPZallezoManager.getSharedInstance().isZallezoExists(
						options.zallezoCode))
				{
					if (DEBUG)
						Log.d(TAG, "This zallezo is deleted");

					if (lastUpload) stopSelf();
					return;
				}

				if (exception != null)
				{
					if (DEBUG)
						Log.d(TAG,
								"Upload "
										+ String.format("failed %s %s",
												options.zallezoCode,
												exception.getLocalizedMessage()));

					ZPDataStoreProvider
							.getDefaultDataStore()
							.onUploadStatusChanged(options.context,
									"pending", options.zallezoCode, options.uploadId);

					// The failure broadcast is sent only when the start intent lacks a true
					// isResumedUpload extra. The notification below is shown in either case.
					if (!startIntent.getBooleanExtra(
							ZPConstants.BundleKeys.isResumedUpload, false))
					{
						Intent intent = new Intent("com.zallezo.uploadfailed");
						intent.putExtra("zallezo", options.zallezoCode);
						intent.putExtra("notif_id", getNotificationId(uploadModel));
						intent.putExtra("uploadModel", uploadModel);

						LocalBroadcastManager.getInstance(
								ZPPictureUploadService.this).sendBroadcast(
								intent);
					}

					String msg = String.format("Upload failed for %s",
							options.zallezoCode);
					showNotification(msg, "Tap to retry picture upload", true, uploadModel);
					if (lastUpload) stopSelf();
				} else
				{
					String msg = String.format("Upload completed for %s, %s",
							options.uploadId, options.imageFileToUpload);
					if (DEBUG)
						Log.d(TAG, msg);

					ZPDataStoreProvider
							.getDefaultDataStore()
							.onUploadStatusChanged(options.context,
									"completed", options.zallezoCode, options.uploadId);

					// The uploaded picture model is stored only when the manager still holds the
					// zallezo.
					ZPZallezoModel zallezoModel = ZPZallezoManager.getSharedInstance()
							.getModel(options.zallezoCode);
					if (zallezoModel != null)
					{
						zallezoModel.setPictureModel(pictureModel);
						ZPZallezoManager.getSharedInstance().update(zallezoModel);
					}

					// Decode the local files and add them to the loader's
					// caches under the uploaded URLs
					File thumbnailBitmapFile = ZPPicturesManager
							.getSharedInstance().getFile(options.zallezoCode,
									ZPPicturesManager.THUMBNAIL);
					File fullSizeBitmapFile = options.imageFileToUpload;

					// The isThumbnail flag also sets cacheInMemory, so the thumbnail goes to the
					// memory and disk caches and the full-size image to disk only.
					ZPPictureUploadService.this.addToCache(
							pictureModel.getThumbnailUri(), thumbnailBitmapFile, true, startIntent);
					ZPPictureUploadService.this.addToCache(
							pictureModel.getDefaultUri(), fullSizeBitmapFile, false, startIntent);

					// On success the upload's notification is removed, including any retry notice
					// from an earlier failure of the same zallezo.
					notificationManager.cancel(getNotificationId(uploadModel));
					if (lastUpload) stopSelf();
				}
			}
		}).start();
	}

	/**
	 * Does nothing when the local file is missing. A full-size image is decoded at reduced size
	 * only when the start intent gives both view dimensions above 0; otherwise, for example with a
	 * width of 0, it is decoded at full resolution, as thumbnails are.
	 */
	private void addToCache(String url, File cacheFile, boolean isThumbnail, Intent startIntent)
	{
		if (cacheFile.exists())
		{
			try
			{
				Bitmap bitmap = null;
				if (!isThumbnail)
				{
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode fills in outWidth and outHeight without allocating
					// pixels, and calculateInSampleSize reads those values.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(cacheFile.getAbsolutePath(),
							options);

					// Calculate inSampleSize
					int reqWidth = 0, reqHeight = 0;
					if (startIntent != null)
					{
						if (startIntent
								.hasExtra(ZPConstants.BundleKeys.imageViewWidth))
							reqWidth = startIntent.getIntExtra(ZPConstants.BundleKeys.imageViewWidth, 0);
						if (startIntent
								.hasExtra(ZPConstants.BundleKeys.imageViewHeight))
							reqHeight = startIntent.getIntExtra(
									ZPConstants.BundleKeys.imageViewHeight, 0);
					}

					options.inSampleSize = ZPPicturesManager
							.calculateInSampleSize(options, reqWidth, reqHeight);

					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					if (reqHeight > 0 && reqWidth > 0)
						bitmap = BitmapFactory.decodeFile(
								cacheFile.getAbsolutePath(), options);
					else
						bitmap = BitmapFactory.decodeFile(cacheFile
								.getAbsolutePath());
				} else
				{
					bitmap = BitmapFactory.decodeFile(cacheFile
							.getAbsolutePath());
				}

				if (bitmap != null)
				{
					ZPPicturesManager
							.getSharedInstance()
							.getPicturesLoader()
							.addBitmapToCache(url,
									bitmap, isThumbnail);
				} else
				{
					if (DEBUG)
						Log.e(TAG, "The bitmap couldn't be decoded.");
				}
			} catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			// Drop the local path's entries from the loader's caches
			ZPPicturesManager.getSharedInstance().getPicturesLoader()
					.clearCache(cacheFile.getAbsolutePath());
		}
	}

	/**
	 * Factory for the uploader; a subclass can override it to use a different uploader.
	 */
	protected ZPPicturesUploaderInterface createUploader()
	{
		return new ZPPicturesUploaderZallezoServer();
	}
}
