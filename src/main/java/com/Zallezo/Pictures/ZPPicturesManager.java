/*
 * Manages app pictures on local storage and hands them to an upload service. Images come from a
 * camera intent that writes to a temp file, or from a gallery pick. decodeBitmapFromUri reads the
 * image bounds on the calling thread and picks a power-of-two sample size. A background task then
 * decodes the image, rotates it upright using EXIF or MediaStore orientation, and reports to a
 * ZPTaskCompletionListener. saveBitmap writes JPEGs (with an optional square thumbnail) on another
 * background task. All paths are built under the shared static STORAGE_DIR_FILE, and the class is
 * reached through the lazily created singleton from getSharedInstance.
 */
package com.Zallezo.Pictures;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.Callbacks.ZPTaskCompletionListener;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;

/**
 * Every managed file lives directly in STORAGE_DIR_FILE and is named name + suffix + ".jpg", so
 * the same name and suffix always resolve to the same file.
 */
public class ZPPicturesManager
{
    public interface ZPSaveBitmapToDiskCallback
    {
        void onBitmapSavedToDisk(String mediumUri, String thumbUri, Exception ex);
    }

    private static final String TAG = ZPPicturesManager.class.getSimpleName();
    /**
     * Read once when the class loads; every debug log below is gated on this value.
     */
    private static final boolean DEBUG = ZPApplication.isDebugMode();
    /**
     * Evaluated at class load, so ZPApplication must already hold a context. getExternalFilesDir
     * returns null when external storage is unavailable, which the static block below handles.
     */
    public static File STORAGE_DIR_FILE = ZPApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    /**
     * Runs after the field initializer above because static initializers execute in textual order.
     */
    static
    {
        // Fall back to the external storage root when the app-specific pictures dir is unavailable
        if (STORAGE_DIR_FILE == null)
        {
            STORAGE_DIR_FILE = Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Filename parts combined by buildFileName and getTempFile; changing any of them changes where
     * existing pictures are looked up.
     */
    public static String FILEEXT = ".jpg";
    public static String TMP = "tmp_";
    public static String MEDIUM = "_medium";
    public static String THUMBNAIL = "_thumbnail";
    /**
     * Edge length in pixels of the square thumbnail produced by ThumbnailUtils.extractThumbnail in
     * the save task.
     */
    private static int sThumbnailSize = 128;
    public static String FILE_SCHEME = "file://";
    private static ZPPicturesManager sInstance;
    /**
     * Absolute path of the temp file most recently passed to the camera as EXTRA_OUTPUT by
     * createCameraIntent.
     */
    private String mCurrentPhotoPath = "";

    /**
     * Wipes all local picture state. It clears the image loader's disk and memory caches, drops
     * upload records from the datastore and stops any running upload service. It then deletes
     * every entry directly inside STORAGE_DIR_FILE. File.delete does not remove non-empty
     * subdirectories, so those survive.
     */
    public void reset(Context ctx)
    {
        // Clean the disk
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        ZPDataStoreProvider.getDefaultDataStore().clearUploads(ctx);
        stopUploadServices(ctx);
        if (STORAGE_DIR_FILE != null)
        {
            File[] files = STORAGE_DIR_FILE.listFiles();
            if (files != null)
            {
                for (File f : STORAGE_DIR_FILE.listFiles())
                {
                    if (f.exists())
                    {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Same as reset, except that the datastore's upload records are left in place.
     */
    public void resetForMigration(Context ctx)
    {
        // Clean the disk
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        stopUploadServices(ctx);
        if (STORAGE_DIR_FILE != null)
        {
            File[] files = STORAGE_DIR_FILE.listFiles();
            if (files != null)
            {
                for (File f : STORAGE_DIR_FILE.listFiles())
                {
                    if (f.exists())
                    {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns whatever ZPImageLoaderUIL.initialize reports.
     */
    public static boolean initialize(Context ctx)
    {
        return ZPImageLoaderUIL.initialize(ctx);
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory parses only the header and allocates no pixels.
     * The result is {width, height}. BitmapFactory sets both values to -1 when the file cannot be
     * decoded.
     */
    public static int[] getPictureDimension(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Note: Do not create the object directly using new. Instead, get it from the SharedInstance so that it is ready
     * to deal with current settings
     */
    public static ZPPicturesManager getSharedInstance()
    {
        // Lazily creates the single instance. The static block has already replaced a null
        // directory with the external storage root, so the exception fires only if that also
        // returned null or a caller set the field to null.
        if (sInstance == null)
        {
            if (DEBUG)
            {
                Log.d(TAG, "getSharedInstance: " + STORAGE_DIR_FILE);
            }
            if (STORAGE_DIR_FILE != null)
            {
                sInstance = new ZPPicturesManager();
            }
            else
            {
                throw new RuntimeException("Please set ZPPicturesManager.STORAGE_DIR_FILE before using " +
                                           "ZPPicturesManager. Example \n" +
                                           "ZPPicturesManager.STORAGE_DIR_FILE = getApplicationContext()" +
                                           ".getExternalFilesDir(Environment.DIRECTORY_PICTURES);");
            }
        }

        return sInstance;
    }

    private ZPPicturesManager()
    {
        // No-op
    }

    /**
     * Plain concatenation with no separator, for example ("abc", "_medium") gives
     * "abc_medium.jpg".
     */
    protected String buildFileName(String name, String extension)
    {
        return name + extension + FILEEXT;
    }

    public static final class PictureLoaderOptions
    {
        public boolean isZallezoOwnedByLoggedInUser;
        public String zallezoCode;
    }

    /**
     * Returns a fresh loader on every call, so no loader state is shared between callers.
     */
    public ZPPicturesLoaderInterface getPicturesLoader()
    {
        return new ZPImageLoaderUIL();
    }

    public File getFile(String name, String extension)
    {
        return new File(STORAGE_DIR_FILE, buildFileName(name, extension));
    }

    public File getMediumFile(String name)
    {
        return getFile(name, MEDIUM);
    }

    public File getThumbnailFile(String name)
    {
        return getFile(name, THUMBNAIL);
    }

    /**
     * For prefix "abc" this yields "tmp_abctmp_.jpg", because buildFileName appends TMP and then
     * the prefix is preceded by TMP again. Callers must pass the same prefix to find the same
     * file.
     */
    public File getTempFile(String prefix)
    {
        String fileName = TMP + buildFileName(prefix, TMP);
        return new File(STORAGE_DIR_FILE, fileName);
    }

    /**
     * Builds, as a string, the same path that getFile(name, type) returns as a File.
     */
    public String getAbsolutePath(String name, String type)
    {
        String fileName = name + type + FILEEXT;
        return STORAGE_DIR_FILE.getAbsolutePath() + "/" + fileName;
    }

    /**
     * Creates a camera intent which populates a file path image. This filepath image is to be used in onActivityResult
     * for processing.
     */
    public Intent createCameraIntent(Context context, String fileName)
    {
        // Starts with no intent. The intent is assigned before anything that can throw, so in
        // practice a non-null intent is returned. If no activity can capture images, the intent
        // comes back without EXTRA_OUTPUT. The return inside finally swallows any exception,
        // including one from FileProvider when the temp path is not covered by the provider's
        // configuration.
        Intent cameraIntent = null;
        try
        {

            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (cameraIntent.resolveActivity(context.getPackageManager()) != null)
            {
                // Create the File where the photo should go
                File photoFile = getTempFile(fileName);
                // The path is recorded before the URI is created, so it is set even if
                // FileProvider then throws.
                mCurrentPhotoPath = photoFile.getAbsolutePath();

                if (photoFile != null)
                {
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared in the manifest. The camera writes the full-size photo
                    // into this temp file.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                          FileProvider.getUriForFile(context,
                                                                     context.getPackageName() + ".provider",
                                                                     photoFile));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            return cameraIntent;
        }
    }

    /**
     * Its result Uri arrives in the returned Intent's getData(), which resizePictureFromGallery
     * consumes.
     */
    public Intent createGalleryIntent()
    {
        // start Gallery
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        return galleryIntent;
    }

    /**
     * Looks up the temp file by the same fileName passed to createCameraIntent. The camera creates
     * that file only when a photo was actually taken, so a cancelled capture reports "File not
     * found" to the listener.
     */
    public void resizePictureFromCamera(String fileName,
                                        Intent data,
                                        ZPTaskCompletionListener completionListener,
                                        int imgViewWidth,
                                        int imgViewHeight)
    {
        File imageFile = getTempFile(fileName);

        if (imageFile != null)
        {
            if (imageFile.exists() == true)
            {
                Uri imageUri = Uri.fromFile(imageFile);
                decodeBitmapFromUri(imageUri, completionListener, imgViewWidth, imgViewHeight);
            }
            else
            {
                completionListener.onTaskCompleted(null,
                                                   new Exception("File not found " + imageFile.getAbsolutePath()));
            }
        }
        else
        {
            completionListener.onTaskCompleted(null, new Exception("Unknown error"));
        }
    }

    /**
     * data must be non-null. When it carries no Uri, the listener immediately receives an
     * exception instead of starting a decode.
     */
    public void resizePictureFromGallery(Context context,
                                         String fileName,
                                         Intent data,
                                         ZPTaskCompletionListener completionListener,
                                         int imgViewWidth,
                                         int imgViewHeight)
    {
        Uri absPath = data.getData();
        if (absPath != null)
        {
            decodeBitmapFromUri(absPath, completionListener, imgViewWidth, imgViewHeight);
        }
        else
        {
            completionListener.onTaskCompleted(null, new Exception("Unable to resize image. Cursor is null"));
        }
    }

    /**
     * Returns true only when the temp file existed and was deleted. Returns false if it was absent
     * or deletion failed.
     */
    public boolean removeTempBitmap(String fileName)
    {
        File imageFile = getTempFile(fileName);
        if (imageFile != null)
        {
            if (imageFile.exists() == true)
            {
                return imageFile.delete();
            }
        }
        // Return false for files that don't exist
        return false;
    }

    /**
     * The main image goes to getFile(fileName, extension). The thumbnail always goes to
     * getThumbnailFile(fileName), whatever the extension. The work runs on an AsyncTask and the
     * callback fires later on the UI thread, so the bitmap must not be recycled before then.
     */
    public void saveBitmap(Bitmap bitmap,
                           String fileName,
                           String extension,
                           boolean createThumb,
                           ZPSaveBitmapToDiskCallback saveCompletionListener)
    {
        ZPBitmapSaveAsyncTask asyncTask = new ZPBitmapSaveAsyncTask();
        ZPBitmapSaveAsyncTaskOptions options = new ZPBitmapSaveAsyncTaskOptions();
        options.bitmapToSave = bitmap;
        options.fileToSave = getFile(fileName, extension);
        Log.d("Test",options.fileToSave.getAbsolutePath());
        if (createThumb == true)
        {
            options.thumbnailFileToSave = getThumbnailFile(fileName);
        }
        options.completionListener = saveCompletionListener;
        asyncTask.execute(options);
    }

    /**
     * Builds an upload record keyed by a random UUID with status "uploading", saves it to the
     * datastore, then starts the upload service. Saving first is what lets resumePendingUploads
     * restart it later. zallezoModel and its picture model must be non-null.
     */
    public void upload(Context ctx,
                       String operation,
                       ZPZallezoModel zallezoModel,
                       String uri,
                       ImageSize imgSize)
    {
        ZPPictureUploadModel uploadModel = new ZPPictureUploadModel();
        uploadModel.setZallezoCode(zallezoModel.getZallezoCode());
        uploadModel.setAbsolutePathUri(uri);
        uploadModel.setUploadStatus("uploading");
        String uploadId = UUID.randomUUID().toString();
        uploadModel.setUploadId(uploadId);
        String oldMediaId = zallezoModel.getPictureModel().getMediaId();
        // operation must be non-null. For a "replace" the existing media id is carried over so the
        // service can target it; an empty id is not copied.
        if (operation.equals("replace") && !TextUtils.isEmpty(oldMediaId))
        {
            uploadModel.setMediaId(oldMediaId);
        }
        uploadModel.setOperation(operation);
        // save it to the database
        ZPDataStoreProvider.getDefaultDataStore().addUpload(ctx, zallezoModel.getZallezoCode(), uri, uploadId);
        startUploadService(ctx, uploadModel, imgSize, false);
    }

    /**
     * Restarts the service once per pending record from the datastore. Resumed uploads are flagged
     * true and get no image-view size extras, because imgSize is null.
     */
    public void resumePendingUploads(Context ctx)
    {
        List<ZPPictureUploadModel> pendingUploads = ZPDataStoreProvider.getDefaultDataStore().getAllPendingUploads(ctx);
        if (pendingUploads != null)
        {
            if (DEBUG)
            {
                Log.d(TAG, "pending uploads : " + pendingUploads.size());
            }
            for (ZPPictureUploadModel model : pendingUploads)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "uploading picture for " + model.getZallezoCode());
                }
                startUploadService(ctx, model, null, true);
            }
        }
    }

    /**
     * Width and height extras are added only when imgSize is given, so the service must cope with
     * their absence for resumed uploads.
     */
    public void startUploadService(Context ctx, ZPPictureUploadModel uploadModel,
                                   ImageSize imgSize, boolean isResumedUpload)
    {
        Intent intent = new Intent(ctx, ZPPictureUploadService.class);
        intent.putExtra("uploadModel", uploadModel);
        // Tell if this is resumed upload or a new one
        intent.putExtra(ZPConstants.BundleKeys.isResumedUpload, isResumedUpload);
        if (imgSize != null)
        {
            intent.putExtra(ZPConstants.BundleKeys.imageViewWidth, imgSize.getWidth());
            intent.putExtra(ZPConstants.BundleKeys.imageViewHeight, imgSize.getHeight());
        }
        ctx.startService(intent);
    }

    /**
     * Scans running services and stops the upload service by class name. stopService targets that
     * single service, so any match is enough to stop it. On newer Android versions
     * getRunningServices lists only the caller's own services, which still includes this one.
     */
    protected void stopUploadServices(Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (service.service.getClassName().equals(ZPPictureUploadService.class.getName()))
            {
                ctx.stopService(new Intent(ctx, ZPPictureUploadService.class));
            }
        }
    }

    /**
     * Runs in two phases. This method reads only the bounds through the content resolver on the
     * calling thread to choose inSampleSize. The full decode, rotation and listener callback
     * happen on ZPBitmapDecoderAsyncTask. If the stream cannot be opened here, options keep
     * inJustDecodeBounds true, the background decode returns no bitmap, and the listener receives
     * a failure.
     */
    protected void decodeBitmapFromUri(Uri uri,
                                       ZPTaskCompletionListener completionListener,
                                       int imgViewWidth,
                                       int imgViewHeight)
    {
        Context ctx = ZPApplication.getContext();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try
        {
            in = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            if (DEBUG)
            {
                Log.d(TAG, "bitmap size w=" + options.outWidth + ", h=" + options.outHeight);
            }

            // Compares pixel areas to pick the sampling target. With a 1280x960 preference
            // (1,228,800 px) and a 400x300 view (120,000 px), the view size is used. With a 0x0
            // view, or a view larger than the preference, the preferred picture size is used.
            int configPixels = ZPConfig.getSharedInstance().getPreferredPictureHeight() *
                               ZPConfig.getSharedInstance().getPreferredPictureWidth();
            int imgViewPixels = imgViewWidth * imgViewHeight;

            int inSampleSize;
            if (imgViewPixels != 0 && configPixels >= imgViewPixels)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "imageView dimension considered for sampling");
                }
                inSampleSize = calculateInSampleSize(options, imgViewWidth, imgViewHeight);
            }
            else
            {
                if (DEBUG)
                {
                    Log.d(TAG, "config dimension considered for sampling");
                }
                inSampleSize = calculateInSampleSize(options,
                                                     ZPConfig.getSharedInstance().getPreferredPictureWidth(),
                                                     ZPConfig.getSharedInstance().getPreferredPictureHeight());
            }

            if (DEBUG)
            {
                Log.d(TAG, String.format("photo w=%d, h=%d, imageview w=%d h=%d insampleSize=%d",
                                         options.outWidth,
                                         options.outHeight,
                                         imgViewWidth,
                                         imgViewHeight,
                                         inSampleSize));
            }
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        ZPBitmapDecoderAsyncTask decoderAsyncTask = new ZPBitmapDecoderAsyncTask();
        ZPBitmapDecoderAsyncTaskOptions decoderOptions = new ZPBitmapDecoderAsyncTaskOptions();
        decoderOptions.absolutePath = uri.toString();
        decoderOptions.bitmapOptions = options;
        decoderOptions.completionListener = completionListener;
        decoderAsyncTask.execute(decoderOptions);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For a
     * 4000x3000 image and an 800x600 request, half is 2000x1500. Size 1 passes (1500 > 600, 2000 >
     * 800) and becomes 2. Size 2 passes (750 > 600, 1000 > 800) and becomes 4. Size 4 fails (375
     * <= 600), so 4 is returned and the decode yields 1000x750. An image already within the
     * request, or one with -1 bounds, gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            //We need something here that approximates down in power of 2
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Inputs for one save task: the target file, the optional thumbnail file (null means none),
     * the source bitmap and the callback.
     */
    protected class ZPBitmapSaveAsyncTaskOptions
    {
        public File fileToSave;
        public File thumbnailFileToSave;
        public Bitmap bitmapToSave;
        public ZPSaveBitmapToDiskCallback completionListener;
    }

    /**
     * Returns the first exception from writing, or null on success. The options are kept in a
     * field so onPostExecute, which runs on the UI thread, can build the callback URIs.
     */
    protected class ZPBitmapSaveAsyncTask extends AsyncTask<ZPBitmapSaveAsyncTaskOptions, Object, Exception>
    {
        ZPBitmapSaveAsyncTaskOptions options;

        @Override
        protected Exception doInBackground(ZPBitmapSaveAsyncTaskOptions... optionsList)
        {
            // Only the first options object is used; further arguments are ignored.
            options = optionsList[0];
            try
            {
                // Notify existing file/bitmap should be nulled from the cache
                writeBitmapToFile(options.fileToSave, options.bitmapToSave, true, false);
                if (options.thumbnailFileToSave != null)
                {
                    writeBitmapToFile(options.thumbnailFileToSave, options.bitmapToSave, true, true);
                }
            }
            catch (Exception ex)
            {
                return ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception)
        {
            notifyCompletion(exception);
        }

        protected void notifyCompletion(Exception result)
        {
            super.onPostExecute(result);

            // The URIs are built from the requested files even when result holds an exception.
            String thumbUri = options.thumbnailFileToSave != null ?
                              FILE_SCHEME + options.thumbnailFileToSave.getAbsolutePath() : null;
            options.completionListener.onBitmapSavedToDisk(
                    FILE_SCHEME + options.fileToSave.getAbsolutePath(),
                    thumbUri,
                    result);
        }

        protected void writeBitmapToFile(File file,
                                         Bitmap bitmap,
                                         boolean notifyExistingFileMovedToGarbage,
                                         boolean isThumbnail) throws IOException
        {
            if (notifyExistingFileMovedToGarbage && file.exists())
            {
                getPicturesLoader().clearCache(Uri.fromFile(file).toString());
                file.delete();
            }

            // Thumbnails are built from options.bitmapToSave, which is the same bitmap the caller
            // passes in doInBackground. extractThumbnail returns a 128x128 centre crop.
            Bitmap toSave = isThumbnail ?
                            ThumbnailUtils.extractThumbnail(options.bitmapToSave, sThumbnailSize, sThumbnailSize) :
                            bitmap;
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                toSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
    }

    protected enum ScalingLogic
    {
        FIT, CROP
    }

    protected class ZPBitmapDecoderAsyncTaskOptions
    {
        public ZPTaskCompletionListener completionListener;
        public BitmapFactory.Options bitmapOptions;
        public String absolutePath;
    }

    /**
     * Decodes with the precomputed sampling options, rotates the result upright, and reports it on
     * the UI thread. The options are stored in a field because the orientation helpers and
     * notifyCompletion read them.
     */
    protected class ZPBitmapDecoderAsyncTask extends AsyncTask<ZPBitmapDecoderAsyncTaskOptions, Bitmap, Bitmap>
    {
        ZPBitmapDecoderAsyncTaskOptions options;

        @Override
        protected Bitmap doInBackground(ZPBitmapDecoderAsyncTaskOptions... optionsList)
        {
            return decodeBitmap(optionsList);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            notifyCompletion(result);
        }

        /**
         * An OutOfMemoryError or a missing source during decode leaves bitmap null, and the method
         * returns null, which notifyCompletion turns into a failure.
         */
        protected Bitmap decodeBitmap(ZPBitmapDecoderAsyncTaskOptions... optionsList)
        {
            options = optionsList[0];
            Bitmap bitmap = null;
            Uri uri = Uri.parse(options.absolutePath);
            InputStream in = null;

            try
            {
                in = ZPApplication.getContext().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(
                        in,
                        null,
                        options.bitmapOptions);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            if (bitmap == null)
            {
                return null;
            }

            // Orientation is looked up only after a successful decode, using the same Uri.
            int rotate = getOrientation(uri);
            boolean rotationNeeded = false;
            Matrix matrix = null;
            if (rotate != 0)
            {
                rotationNeeded = true;
                matrix = new Matrix();
                matrix.postRotate(rotate);
            }

            if (DEBUG)
            {
                // Bitmap.getByteCount exists only from API 12 (HONEYCOMB_MR1); older devices
                // compute the size as row bytes times height.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
                {
                    Log.d(TAG,
                          "Decoded bitmap w=" +
                          bitmap.getWidth() +
                          ", h=" +
                          bitmap.getHeight() +
                          ", size: " +
                          bitmap.getRowBytes() * bitmap.getHeight());
                }
                else
                {
                    Log.d(TAG,
                          "Decoded bitmap w=" +
                          bitmap.getWidth() +
                          ", h=" +
                          bitmap.getHeight() +
                          ", size: " +
                          bitmap.getByteCount());
                }
            }

            if (rotationNeeded == true)
            {
                Bitmap rotatedBitmap = bitmap;
                try
                {
                    // If rotation runs out of memory, rotatedBitmap still refers to the unrotated
                    // original, which is returned as-is.
                    rotatedBitmap = Bitmap.createBitmap(bitmap,
                                                        0,
                                                        0,
                                                        bitmap.getWidth(),
                                                        bitmap.getHeight(),
                                                        matrix,
                                                        true);
                    // createBitmap may return the source instance itself. The original is recycled
                    // only when a distinct rotated copy exists, so the returned bitmap is never a
                    // recycled one.
                    boolean switchedReferences = rotatedBitmap != bitmap;
                    if (switchedReferences)
                    {
                        bitmap.recycle();
                        if (DEBUG)
                        {
                            Log.d(TAG, "bitmap recycled");
                        }
                    }
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
                return rotatedBitmap;
            }
            else
            {
                return bitmap;
            }
        }

        private int getOrientation(Uri uri)
        {
            int rotate = 0;
            if (uri.getScheme().startsWith("file"))
            {
                try
                {
                    String filePath = new File(new URI(uri.toString())).getAbsolutePath();
                    rotate = getFileOrientation(filePath);
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Cursor cursor = null;

                try
                {
                    // Providers that do not know this column may throw IllegalArgumentException,
                    // which is caught so the next source is tried.
                    String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
                    cursor = ZPApplication.getContext()
                                          .getContentResolver()
                                          .query(uri, projection, null, null, null);

                    if (cursor != null && cursor.moveToFirst())
                    {
                        rotate = cursor.getInt(0);
                        if (rotate != 0)
                        {
                            return rotate;
                        }
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    if (cursor != null && cursor.isClosed() == false)
                    {
                        cursor.close();
                    }
                }

                try
                {
                    // An IOException here returns 0 at once and skips the copy-based fallback. An
                    // IllegalArgumentException falls through to it.
                    String filePath = getFilePathFromUri(uri);
                    rotate = getFileOrientation(filePath);
                    if (rotate != 0)
                    {
                        return rotate;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return rotate;
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

                rotate = getOrientationFromUri();
            }
            return rotate;
        }

        /**
         * Maps the EXIF tag to degrees clockwise. Mirrored or transposed orientations, and a
         * missing tag, give 0. An empty path returns 0 without touching ExifInterface, which is
         * how an unresolved path from getFilePathFromUri ends up as "no rotation".
         */
        private int getFileOrientation(String filePath) throws IOException
        {
            int rotate = 0;

            if (TextUtils.isEmpty(filePath))
            {
                return rotate;
            }

            ExifInterface ei = new ExifInterface(filePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                 ExifInterface.ORIENTATION_NORMAL);

            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
            return rotate;
        }

        @SuppressLint("NewApi")
        private String getFilePathFromUri(Uri uri)
        {
            String result = "";

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                if (uri.getScheme().startsWith("content"))
                {
                    Cursor cursor = ZPApplication.getContext()
                                                 .getContentResolver()
                                                 .query(uri, new String[]{"_data"}, null, null, null);
                    try
                    {
                        if (cursor != null && cursor.moveToFirst())
                        {
                            result = cursor.getString(0);
                        }
                    }
                    finally
                    {
                        if (cursor != null && cursor.isClosed() == false)
                        {
                            cursor.close();
                        }
                    }
                }
            }
            //for KitKat and above
            else
            {
                Cursor cursor = null;
                try
                {
                    if (DocumentsContract.isDocumentUri(ZPApplication.getContext(), uri))
                    {
                        String wholeID = DocumentsContract.getDocumentId(uri);
                        // Document ids are expected as "type:id", for example "image:42" gives id
                        // "42". Ids without a colon or with more than one colon return "". The
                        // type part is not checked, so the id is always looked up among external
                        // images.
                        if (!wholeID.contains(":") || wholeID.split(":").length != 2)
                        {
                            return result;
                        }
                        String id = wholeID.split(":")[1];
                        String[] column = {MediaStore.Images.Media.DATA};
                        String sel = MediaStore.Images.Media._ID + "=?";

                        cursor = ZPApplication.getContext()
                                              .getContentResolver()
                                              .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                     column,
                                                     sel,
                                                     new String[]{id},
                                                     null);
                    }
                    else
                    {
                        cursor = ZPApplication.getContext()
                                              .getContentResolver()
                                              .query(uri, new String[]{"_data"}, null, null, null);
                    }
                    if (cursor != null && cursor.moveToFirst())
                    {
                        result = cursor.getString(0);
                    }
                }
                finally
                {
                    if (cursor != null && cursor.isClosed() == false)
                    {
                        cursor.close();
                    }
                }
            }
            return result;
        }

        /**
         * Last-resort lookup. It copies the whole content into getFile("temp", TMP), which is
         * "temptmp_.jpg" in the storage directory, reads that copy's EXIF, and deletes the copy
         * after a successful read. The fixed name means every decode uses the same temp file.
         */
        private int getOrientationFromUri()
        {
            File file = getFile("temp", TMP);
            Uri newUri = Uri.fromFile(file);

            savePhotoFromUriToUri(ZPApplication.getContext(), Uri.parse(options.absolutePath), newUri);

            int rotate = 0;
            if (file.exists())
            {
                try
                {
                    rotate = getFileOrientation(file.getAbsolutePath());
                    file.delete();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return rotate;
        }

        /**
         * Opens the output through the content resolver in "rw" mode and copies in 16 KiB chunks
         * until read returns -1. Returns true after a full copy and false on any IOException. Both
         * streams are closed in finally whether or not the copy succeeded.
         */
        private boolean savePhotoFromUriToUri(Context context,
                                              Uri uriInputFile,
                                              Uri uriOutputFile)
        {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try
            {
                outputStream = context.getContentResolver()
                                      .openAssetFileDescriptor(uriOutputFile, "rw")
                                      .createOutputStream();
                inputStream = context.getContentResolver().openInputStream(uriInputFile);
                byte[] buffer = new byte[16384];

                int size;
                while ((size = inputStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, size);
                }
                return true;
            }
            catch (IOException ioe)
            {
                return false;
            }
            finally
            {
                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    if (outputStream != null)
                    {
                        outputStream.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread via onPostExecute. A null bitmap, whether from a failed open, a
         * failed decode or low memory, reaches the listener as an exception naming the source Uri.
         */
        protected void notifyCompletion(Bitmap result)
        {
            super.onPostExecute(result);

            if (result != null)
            {
                options.completionListener.onTaskCompleted(result, null);
            }
            else
            {
                options.completionListener.onTaskCompleted(null,
                                                           new Exception("Failed to scale bitmap from " +
                                                                         options.absolutePath));
            }
        }
    }

    /**
     * Constant key strings. The Java names differ from their values, for example replace is
     * "replace_image" and userid is "user_id", so use the constants rather than retyping the
     * strings.
     */
    public static class ServerKeys
    {
        public static final String zallezoCode = "zallezo_code";
        public static final String userid = "user_id";
        public static final String replace = "replace_image";
        public static final String description = "image_desc";
        public static final String image = "image";
        public static final String visibility = "image_visibility";
    }
}
