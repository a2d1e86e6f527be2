/* Stand-in for Google Play services' GoogleApiClient (short name f, Builder a_2,
 * ConnectionCallbacks b, OnConnectionFailedListener c): connect() reports the outcome on a later
 * main-looper turn. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class f {
    private final Context context;
    private final List<b> callbacks;
    private final List<c> failureListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            finishConnect();
        }
    };
    private boolean connecting;
    private boolean connected;

    private f(Context context, List<b> callbacks, List<c> failureListeners) {
        this.context = context;
        this.callbacks = callbacks;
        this.failureListeners = failureListeners;
    }

    /** ConnectionCallbacks. */
    public interface b {
        /** onConnected. */
        void a(Bundle connectionHint);

        /** onConnectionSuspended. */
        void a(int cause);
    }

    /** OnConnectionFailedListener. */
    public interface c {
        /** onConnectionFailed. */
        void a(ConnectionResult result);
    }

    /** Builder. */
    public static class a_2 {
        private final Context context;
        private final List<b> callbacks = new ArrayList<>();
        private final List<c> failureListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks. */
        public a_2 a(b listener) {
            callbacks.add(listener);
            return this;
        }

        /** addOnConnectionFailedListener. */
        public a_2 a(c listener) {
            failureListeners.add(listener);
            return this;
        }

        /** addApi. */
        public a_2 a(Api api) {
            apis.add(api);
            return this;
        }

        /** build. */
        public f b() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new f(context, callbacks, failureListeners);
        }
    }

    public Context getContext() {
        return context;
    }

    /** connect: onConnected (or onConnectionFailed) follows on a later main-looper turn. */
    public void c() {
        if (!connected && !connecting) {
            connecting = true;
            handler.post(connectTask);
        }
    }

    /** disconnect. */
    public void b() {
        handler.removeCallbacks(connectTask);
        connecting = false;
        connected = false;
    }

    /** isConnected. */
    public boolean d() {
        return connected;
    }

    private void finishConnect() {
        connecting = false;
        int status = com.google.android.gms.common.b.a().a(context);
        if (status != ConnectionResult.SUCCESS) {
            for (c listener : failureListeners) {
                listener.a(new ConnectionResult(status));
            }
            return;
        }
        connected = true;
        for (b listener : callbacks) {
            listener.a((Bundle) null);
        }
    }
}
