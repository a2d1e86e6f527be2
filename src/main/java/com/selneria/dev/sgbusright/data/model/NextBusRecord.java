package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmObject;

/**
 * One of the next three buses in an arrival record: minutes to arrival (-999 when there is none),
 * visit number, wheelchair feature, load and position. Stored in the default realm (core1.realm).
 */
public class NextBusRecord extends RealmObject {

    private int minutes;

    private int visitNumber;

    private String feature;

    private String load = "";

    private double latitude;

    private double longitude;

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getVisitNumber() {
        return visitNumber;
    }

    public void setVisitNumber(int visitNumber) {
        this.visitNumber = visitNumber;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getLoad() {
        return load;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
