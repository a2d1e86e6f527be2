/*
 * Realm model for one stop. distance is its only writable field; MainActivity rewrites it for
 * every stop each time a new location arrives.
 */
package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A bus stop with the routes that call at it. Stored in the default realm (core1.realm).
 */
public class BusStop extends RealmObject {

    @PrimaryKey
    private String stopCode;

    private String description;

    private String road;

    private double lat;

    private double lng;

    /**
     * Kilometres from the last broadcast location, as computed by BusUtils.distanceKm in
     * MainActivity.
     */
    private double distance;

    /**
     * Starts empty so an unmanaged instance returns a list rather than null.
     */
    private RealmList<BusRoute> busRouteList = new RealmList<>();

    public String getStopCode() {
        return stopCode;
    }

    public String getName() {
        return description;
    }

    public String getRoadName() {
        return road;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public RealmList<BusRoute> getRoutes() {
        return busRouteList;
    }
}
