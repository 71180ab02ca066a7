/*
 * Uploads a local picture to Parse and reports progress and the result to a
 * ZPPicturesUploadListener. start records the options and listener, then runs a ParseUploadTask.
 * The task's background step reads the whole file into memory, wraps it in a ParseFile and begins
 * an asynchronous save. Save progress goes through publishProgress to onProgressUpdate and on to
 * the listener. The save callback reports either a picture model holding the file's URL or the
 * error, while read errors raised in the background step reach the listener through onPostExecute.
 */
package com.Zallezo.Pictures;

import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ZPPictureUploaderParse implements ZPPicturesUploaderInterface {
	
	ZPPicturesUploadOptions options;
	ZPPicturesUploadListener listener;

	@Override
	public void start(ZPPicturesUploadOptions options, ZPPicturesUploadListener listener) {
		this.options = options;
		this.listener = listener;
		// Each task keeps the listener it was started with, so calling start again does not
		// redirect the callbacks of an upload still running.
		new ParseUploadTask().execute(new ZPPicturesUploadOptions[]{options});
	}

	@Override
	public void cancel() {
		
	}
	
	@SuppressWarnings("rawtypes")
	private class ParseUploadTask extends AsyncTask {
		/**
		 * Filled from the first execute argument when upload runs, and used by every later
		 * callback of this task.
		 */
		ZPPicturesUploadOptions options;
		ZPPicturesUploadListener listener = ZPPictureUploaderParse.this.listener;
		Exception readError;

		@Override
		protected Object doInBackground(Object[] params) {
			return upload((ZPPicturesUploadOptions[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			completeExecution((Void)result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			reportProgress((Integer[])values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected Void upload(ZPPicturesUploadOptions... uploadOptions) {
			this.options = uploadOptions[0];
			File imageFile = options.imageFileToUpload;
			try {
				byte[] data = readFileBytes(imageFile); 

				if (data != null) {
				    // Create the ParseFile
					final ParseFile file = new ParseFile(imageFile.getName(), data);
					// upload returns as soon as the save is started, so onPostExecute can run
					// before this callback; the outcome of a file that was read is reported only
					// here.
					file.saveInBackground(new SaveCallback() {			
						@Override
						public void done(ParseException e) {
							if (e != null) {
								listener.onUploadTaskCompleted(options, null, e);
							} else {
								String uploadUrl = file.getUrl();
								if(uploadUrl != null) {
									ZPPictureModel pictureModel = new ZPPictureModel();
									pictureModel.setDefaultUri(uploadUrl);
									listener.onUploadTaskCompleted(options, pictureModel, null);
								} else {
									listener.onUploadTaskCompleted(options, null, new Exception("Upload url not found"));
								}	 
							}
						}
					}, 
					new ProgressCallback() {
						@Override
						public void done(Integer progress) {
							publishProgress(new Integer[]{progress});
						}
					});
				} else {
					listener.onUploadTaskCompleted(options, null, new Exception("Unable to convert file."));
				}
			} catch (Exception e) {
				// Read and ParseFile errors, such as a missing file, are kept and reported to the
				// completion callback on the main thread from onPostExecute.
				readError = e;
			}
			return null;
		}
		
		protected void reportProgress(Integer... values) {
			// Forwards the first published value, which is the value Parse passed to the progress
			// callback.
			listener.onUploadProgress(options, values[0]);			
		}
		
		protected void completeExecution(Void result) {
			super.onPostExecute(result);
			if (readError != null) {
				listener.onUploadTaskCompleted(options, null, readError);
			}
		}
		
		/**
		 * A zero-length file yields an empty array; a missing file throws, and upload stores that
		 * exception as readError.
		 */
		byte[] readFileBytes(File file) throws IOException {
			byte[] buffer = new byte[(int) file.length()];
			FileInputStream ios = new FileInputStream(file);
			ios.read(buffer);
			ios.close();
			return buffer;
		}
	}
}
