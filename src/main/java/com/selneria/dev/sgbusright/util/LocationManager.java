package com.selneria.dev.sgbusright.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.selneria.dev.sgbusright.BaseApp;
import com.selneria.dev.sgbusright.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Date;

public class LocationManager
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // Declare an instance of LocationManager.
    private static LocationManager instance = null;

    //Declare an instance of Google Service API Client.
    private GoogleApiClient apiClient;

    //Declare an instance of Location Request.
    private LocationRequest locationRequest;

    //Declare last updated time to prevent frequent updates.
    private Date lastUpdateTime;

    /**
     * Constructor for LocationManager.
     * <p>This method initializes the Google API Client and the Location Request.</p>
     */
    public LocationManager() {
        // Initialize Google API Client.
        buildApiClient();
    }

    /**
     * Get the only instance of LocationManager.
     *
     * @return The only available instance of LocationManager.
     */
    public static LocationManager getInstance() {
        // Created on first call; the constructor builds the API client, so later calls share that
        // one client.
        if (instance == null) {
            instance = new LocationManager();
        }

        return instance;
    }

    /**
     * Builds a GoogleApiClient instance that requests the LocationServices API.
     */
    private synchronized void buildApiClient() {
        // Set up an instance of the GoogleApiClient Builder class.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(BaseApp.getAppContext());
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);

        // Build the Google Api Client.
        apiClient = builder.build();

        // Set up the parameters of the Location Request object.
        createLocationRequest();
    }

    /**
     * Set up the parameters of the Location Request object.
     */
    private void createLocationRequest() {
        // Create an instance of the Location Request object.
        locationRequest = new LocationRequest();

        // Set the desired interval (in milliseconds) for active location updates.
        locationRequest.setInterval(30000L);

        // Set the fastest allowed interval (in milliseconds) for active location updates.
        locationRequest.setFastestInterval(15000L);

        // Set priority to high accuracy.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the displacement of new location update in meters.
        locationRequest.setSmallestDisplacement(1.0F);
    }

    /**
     * Requests location updates.
     */
    @SuppressWarnings({"ResourceType"})
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Either fine or coarse permission is enough. With neither, no request is made and nothing
        // is reported.
        if ((android.support.v4.app.ActivityCompat.checkSelfPermission(BaseApp.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (android.support.v4.app.ActivityCompat.checkSelfPermission(BaseApp.getAppContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            // Send the Location Request for updates about the device's location.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Checks if the last time location was updated is at least 30 seconds due.
     *
     * @return A value indicating if update time has passed since last update.
     */
    private boolean isUpdateDue() {
        // A null lastUpdateTime counts as due. Otherwise the gap must exceed 30000 ms: 20 s after
        // the last accepted update is not due, and exactly 30 s is not due either.
        return lastUpdateTime == null ||
                (Calendar.getInstance().getTime().getTime() - lastUpdateTime.getTime()) > 30000L;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("FusedLocation", "Connection suspended.");

        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Order matters: an unchanged position and a too-early update are dropped before the
        // timestamp is taken, so neither resets the 30 s window.
        if (location != null) {
            // Get the current coordinates of the user.
            double[] lastLocation = AppPrefs.getLastLocation(BaseApp.getAppContext());
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            Log.i("FusedLocation", String.format("User Last Known Location at [%f, %f]",
                    lat, lng));

            // Disregard the update if the location is unchanged.
            if (lat == lastLocation[0] && lng == lastLocation[1])
                return;

            // Disregard the update if last location update was less than 30 secs ago.
            if (!isUpdateDue())
                return;

            // Update the timestamp of this update.
            lastUpdateTime = Calendar.getInstance().getTime();

            // Saved before the zero check, so a position with a 0 coordinate is stored and
            // restarts the window but is not broadcast.
            AppPrefs.setLastLocation(BaseApp.getAppContext(), lat, lng);

            // Disregard if value of location is 0.
            if (lat == 0 | lng == 0)
                return;

            // Broadcast the coordinates to the app.
            Intent intent = new Intent("IntentFilterLocationUpdate");
            // Receivers of "IntentFilterLocationUpdate" read these two keys as doubles.
            intent.putExtra("KEY_LOCATION_LATITUDE", lat);
            intent.putExtra("KEY_LOCATION_LONGITUDE", lng);
            android.support.v4.content.LocalBroadcastManager.getInstance(BaseApp.getAppContext()).sendBroadcast(intent);
            Log.d("FusedLocation", "User Location Broadcast sent.");
        } else {
            // A null location only shows a toast; the stored location and timestamp stay
            // unchanged.
            BusUtils.showLongToast(BaseApp.getAppContext(), R.string.msg_err_no_curr_location);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        //Request updates for the device's user location.
        requestLocationUpdates();
        // Updates start on connection; resumeLocationUpdates repeats this request while connected.
        Log.i("FusedLocation", "Location Service Connected.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("FusedLocation", "Connection failed: Error Code = " + result.getErrorCode());
        BusUtils.showLongToast(BaseApp.getAppContext(), R.string.msg_err_google_play_service_connect_fail);
    }

    /**
     * Disconnects from Google API Client.
     */
    public void disconnect() {
        apiClient.disconnect();
    }

    /**
     * Connects to Google API Client.
     */
    public void connect() {
        apiClient.connect();
    }

    /**
     * Resumes location updates if the API client is connected.
     */
    public void resumeLocationUpdates() {
        // Requests nothing unless apiClient.isConnected() holds, the same guard as
        // stopLocationUpdates.
        if (apiClient != null && apiClient.isConnected()) {
            //Request updates for the device's user location.
            requestLocationUpdates();
            Log.i("FusedLocation", "Location Service Connected.");
        }
    }

    /**
     * Stops all active location updates.
     */
    public void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            // Stop receiving updates for the device's user location.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            Log.i("FusedLocation", "Location Service Disconnected.");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        stopLocationUpdates();
    }
}
