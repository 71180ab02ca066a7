/*
 * Runs ZPZallezoManager's prestartup operations on an AsyncTask background thread. It then posts
 * the caller's completion Runnable to the supplied Handler from the main thread.
 */
package com.Zallezo.Common;

import android.os.AsyncTask;
import android.os.Handler;

import com.Zallezo.Managers.ZPZallezoManager;

public class ZPPrestartupWorker extends AsyncTask<String, Void, Boolean> {
	
	private String mTaskName = null;
	private Handler mHandler = null;
	private Runnable mPrestartupOpsCompletionRunnable = null;
	
	/**
	 * Stores the handler and runnable before starting the task, since onPostExecute reads them.
	 * Like any AsyncTask, it can be started only once.
	 */
	public void execute(String taskName, Handler handler, Runnable opsWaitRunnable) {
		mHandler = handler;
		mPrestartupOpsCompletionRunnable = opsWaitRunnable;
		mTaskName = taskName;
		execute(mTaskName);
	}
	
	@Override
	protected Boolean doInBackground(String... taskNames) {
		return runPrestartupOperations(taskNames);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onPrestartupFinished(result);
	}
	
	protected Boolean runPrestartupOperations(String... taskNames) {
		ZPZallezoManager.getSharedInstance().performPrestartupOperations();
		return true;
	}
	
	protected void onPrestartupFinished(Boolean wasMonitoringSuccess) {
		super.onPostExecute(wasMonitoringSuccess);
		// Nothing is posted when either the handler or the runnable is null.
		if (mHandler != null && mPrestartupOpsCompletionRunnable != null) {
			mHandler.post(mPrestartupOpsCompletionRunnable);
		}
	}
}
