package com.selneria.dev.sgbusright.rest.service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selneria.dev.sgbusright.rest.network.RestInterface;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

/**
 * This service performs HTTP Request to LTA servers and callbacks to
 * respective existing listeners if available.
 */
public class RestService extends RetrofitGsonSpiceService {

    /**
     * Lifecycle callbacks only log and defer to the base service, which handles the request queue
     * and binding.
     */
    private static final String TAG = "RestService";

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered after super.onCreate() so that spice requests built on RestInterface can be
        // run by this service.
        addRetrofitInterface(RestInterface.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Bound service.");
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "Rebound service.");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "Unbound service.");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Stopping service.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Starting service");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public int getThreadCount() {
        // At most two requests are processed at the same time.
        return 2;
    }

    @Override
    protected String getServerUrl() {
        // Base URL that the RestInterface paths are resolved against. The system property
        // "sgbusright.server.url" points it at another server, such as a local one for runs and tests.
        return System.getProperty("sgbusright.server.url", "https://datamall2.mytransport.sg/ltaodataservice");
    }
}
