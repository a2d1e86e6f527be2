/*
 * Realm model for one direction of a service. It has only getters, so nothing in the class writes
 * its fields.
 */
package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One direction of a bus service: its end stops, frequencies and routes in stop order. Stored in
 * the default realm (core1.realm).
 */
public class BusDirection extends RealmObject {

    private BusService bus;

    /**
     * The same number is also stored on each BusRoute as its own field.
     */
    private int direction;

    private BusStop busStopStart;

    private BusStop busStopEnd;

    /**
     * The four frequencies are kept as strings and returned unparsed.
     */
    private String amPeakFreq;

    private String amOffPeakFreq;

    private String pmPeakFreq;

    private String pmOffPeakFreq;

    /**
     * Starts as an empty list, so an unmanaged instance never returns null routes.
     */
    private RealmList<BusRoute> routes = new RealmList<>();

    public BusService getBus() {
        return bus;
    }

    public int getDirection() {
        return direction;
    }

    public BusStop getStart() {
        return busStopStart;
    }

    public BusStop getDestination() {
        return busStopEnd;
    }

    public String getAmPeakFrequency() {
        return amPeakFreq;
    }

    public String getAmOffPeakFrequency() {
        return amOffPeakFreq;
    }

    public String getPmPeakFrequency() {
        return pmPeakFreq;
    }

    public String getPmOffPeakFrequency() {
        return pmOffPeakFreq;
    }

    public RealmList<BusRoute> getRoutes() {
        return routes;
    }
}
