// Stand-in for Google Play services' ResultCallback (the Play services app can't run here):
// receives a PendingResult's result on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
