/*
 * Uploads a picture through the shared ZPZallezoRestAPIProvider and forwards the outcome to a
 * ZPPicturesUploadListener. start stores the listener and context, then upload builds a
 * ZPPictureUploadModel from the file's absolute path and the Zallezo code. The shouldReplace flag
 * picks replacePicture, which also carries the media id, or uploadPicture. Both callbacks send the
 * model on success or the returned exception otherwise. uploadImageTransaction separately builds
 * timing, size and dimension data for one upload and passes it to ZPPictureMatrixUploader.
 */
package com.Zallezo.Pictures;

import android.content.Context;
import android.text.TextUtils;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;

public class ZPPicturesUploaderZallezoServer implements ZPPicturesUploaderInterface {

	private static final String TAG = "ZPPicturesUploaderZallezoServer";
	private static final boolean DEBUG = ZPApplication.isDebugMode();

	private Context mContext;
	private ZPPicturesUploadListener mListener;
	private long mStartTime = 0;

	@Override
	public void start(ZPPicturesUploadOptions options, ZPPicturesUploadListener callback) {
		mListener = callback;
		mContext = options.context;

		upload(options);
	}

	private void upload(final ZPPicturesUploadOptions options) {
		ZPPictureUploadModel pictureUploadModel = new ZPPictureUploadModel();
		pictureUploadModel.setAbsolutePathUri(options.imageFileToUpload.getAbsolutePath());
		pictureUploadModel.setZallezoCode(options.zallezoCode);
		// Only a replacement needs mediaId; a new upload leaves it unset on the model.
		if (options.shouldReplace) {
			pictureUploadModel.setMediaId(options.mediaId);

			ZPZallezoRestAPIProvider.getSharedInstance().replacePicture(options.context, pictureUploadModel, new ZPZallezoRestAPIInterface.PictureUploadCallback() {
				@Override
				public void onPictureUploaded(ZPPictureModel pictureModel, ZPException e) {
					// A non-null model counts as success whatever e holds; otherwise e is passed
					// on as the error as returned.
					if (pictureModel != null) {
						mListener.onUploadTaskCompleted(options, pictureModel, null);
					} else {
						mListener.onUploadTaskCompleted(options, null, e);
					}
				}
			});
		} else {

			ZPZallezoRestAPIProvider.getSharedInstance().uploadPicture(options.context, pictureUploadModel, new ZPZallezoRestAPIInterface.PictureUploadCallback() {
				@Override
				public void onPictureUploaded(ZPPictureModel pictureModel, ZPException e) {
					if (pictureModel != null) {
						mListener.onUploadTaskCompleted(options, pictureModel, null);
					} else {
						mListener.onUploadTaskCompleted(options, null, e);
					}
				}
			});
		}

	}

	private void uploadImageTransaction(ZPPicturesUploadOptions options, String thumbnailURI) {
		// Elapsed milliseconds since mStartTime, converted to seconds below: 2500 ms becomes 2.5.
		long time = System.currentTimeMillis() - mStartTime;
		ZPPictureMatrixUploader.Options matrixOptions = new ZPPictureMatrixUploader.Options();
		matrixOptions.zallezo = options.zallezoCode;
		matrixOptions.imageUrl = TextUtils.isEmpty(thumbnailURI) ? "" : thumbnailURI;
		matrixOptions.dimensions = ZPPicturesManager.getPictureDimension(options.imageFileToUpload.getAbsolutePath());
		matrixOptions.duration = (float) time / 1000.0f;
		// The cast applies before the division, so the byte length becomes an int and then whole
		// kilobytes: 204800 bytes gives 200 and 1500 bytes gives 1.
		matrixOptions.size = (int) options.imageFileToUpload.length() / 1024;
		matrixOptions.userObjectId = ZPUserManagerProvider.getUser().getObjectId();
		matrixOptions.isDownload = false;
		ZPPictureMatrixUploader.uploadPictureMatrix(matrixOptions);
	}

	@Override
	public void cancel() {

	}
}
