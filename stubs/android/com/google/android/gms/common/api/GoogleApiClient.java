// Stand-in for Google Play services' GoogleApiClient (the Play services app can't run here): the
// stand-ins in com.google.android.gms are the services, inside the app, so connecting needs no
// other process; it still completes asynchronously, on the main thread, as the app expects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the services. {@link Builder#build()} does not connect; {@link #connect()} returns
 * at once and posts onConnected(null) to the main thread. Each client has its own state and
 * callbacks; {@link #disconnect()} drops the location requests made through it. Connecting
 * cannot fail here, so onConnectionFailed and onConnectionSuspended are never called. Use it on
 * the main thread.
 */
public class GoogleApiClient {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context mContext;
    private final List<Api<?>> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<Runnable> mDisconnectHooks = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mState = DISCONNECTED;
    /** Counts connect attempts, so a connection posted before a disconnect is not completed. */
    private int mAttempt;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new ArrayList<>(builder.mApis);
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
    }

    /** Does nothing while connecting or connected. */
    public void connect() {
        if (mState != DISCONNECTED) {
            return;
        }
        mState = CONNECTING;
        final int attempt = ++mAttempt;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != CONNECTING || attempt != mAttempt) {
                    return;
                }
                mState = CONNECTED;
                for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                    if (mState != CONNECTED || attempt != mAttempt) {
                        return;
                    }
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /** Disconnected at once; the location requests made through this client stop. */
    public void disconnect() {
        mState = DISCONNECTED;
        mAttempt++;
        List<Runnable> hooks = new ArrayList<>(mDisconnectHooks);
        mDisconnectHooks.clear();
        for (Runnable hook : hooks) {
            hook.run();
        }
    }

    public boolean isConnected() {
        return mState == CONNECTED;
    }

    public boolean isConnecting() {
        return mState == CONNECTING;
    }

    /** The context the client was built with. */
    public Context getContext() {
        return mContext;
    }

    /**
     * Stand-in wiring, not called by the app: the location stand-in registers here what must stop
     * when this client disconnects. Each hook runs once, at the next {@link #disconnect()}.
     */
    public void addDisconnectHook(Runnable hook) {
        mDisconnectHooks.add(hook);
    }

    @Override
    public String toString() {
        return "GoogleApiClient" + mApis + (isConnected() ? " connected" : isConnecting() ? " connecting" : "");
    }

    public static final class Builder {

        private final Context mContext;
        private final List<Api<?>> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The client is not tied to the activity's lifecycle: the app's activity connects and
         * disconnects it itself (onStart/onStop). Connecting cannot fail here.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId,
                OnConnectionFailedListener unresolvedConnectionFailedListener) {
            return this;
        }

        /** Builds the client, not yet connected. */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
