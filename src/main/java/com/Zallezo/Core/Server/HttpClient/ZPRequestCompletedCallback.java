/*
 * Result contract for REST requests. The OkHttp client posts each call to the main thread with a
 * new empty context map.
 */
package com.Zallezo.Core.Server.HttpClient;

import android.support.annotation.NonNull;

import com.Zallezo.Core.Common.ZPException;

import java.util.HashMap;

public interface ZPRequestCompletedCallback {

    void onSuccess(@NonNull Object response, @NonNull HashMap<String, Object> context);

    void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> context);
}
