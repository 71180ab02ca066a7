// Stand-in for Google Play services' PendingResult (the Play services app can't run here): a
// result that a stand-in computes later (e.g. on a worker thread), to be awaited or delivered to
// a callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in that makes it calls {@link #setResult} once. A callback set before or after that
 * gets the result exactly once, posted to the main thread.
 */
public abstract class PendingResult<R extends Result> {

    private static final int STATUS_INTERRUPTED = 14;
    private static final int STATUS_TIMEOUT = 15;

    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private R mResult;
    private ResultCallback<? super R> mCallback;

    protected PendingResult() {
    }

    /**
     * Blocks until the result is there or the time is up; then it gives a result whose status is
     * not success. Not for the main thread.
     */
    public R await(long time, TimeUnit unit) {
        try {
            if (!mDone.await(time, unit)) {
                return createFailedResult(new Status(STATUS_TIMEOUT, "Timed out waiting for the result"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return createFailedResult(new Status(STATUS_INTERRUPTED, "Interrupted waiting for the result"));
        }
        return mResult;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            mCallback = callback;
            if (mDone.getCount() > 0) {
                return;
            }
        }
        postCallback();
    }

    protected final void setResult(R result) {
        synchronized (this) {
            mResult = result;
            mDone.countDown();
            if (mCallback == null) {
                return;
            }
        }
        postCallback();
    }

    /** A result of this kind that carries the given failure status. */
    protected abstract R createFailedResult(Status status);

    private void postCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<? super R> callback;
                synchronized (PendingResult.this) {
                    callback = mCallback;
                    mCallback = null;
                }
                if (callback != null) {
                    callback.onResult(mResult);
                }
            }
        });
    }
}
