/*
 * Realm model for one stop on a direction. The arrival link is its only writable field.
 * getServiceNo follows two links, busInfo then bus, to reach the service number.
 */
package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One stop of a bus service direction, with its first and last bus times and its latest arrival
 * record. Stored in the default realm (core1.realm).
 */
public class BusRoute extends RealmObject {

    /**
     * Primary key that FavouriteService route ids and the route lookup in FavDetailMapsActivity
     * refer to.
     */
    @PrimaryKey
    private String routeId;

    private BusStop busStop;

    private BusDirection busInfo;

    private int direction;

    /**
     * This route's position in its direction's stop order, read through getStopSequence.
     */
    private int routeSeq;

    /**
     * Unlike BusStop.distance, this has no setter here.
     */
    private double distance;

    /**
     * First and last bus times are strings, one each for weekdays, Saturday and Sunday.
     */
    private String firstBusWeekday;

    private String firstBusSat;

    private String firstBusSun;

    private String lastBusWeekday;

    private String lastBusSat;

    private String lastBusSun;

    /**
     * Replaced through setArrival whenever a newer record is linked.
     */
    private ArrivalRecord arrival;

    public String getId() {
        return routeId;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public BusDirection getService() {
        return busInfo;
    }

    public int getDirection() {
        return direction;
    }

    public int getStopSequence() {
        return routeSeq;
    }

    public double getDistance() {
        return distance;
    }

    public String getFirstBusWeekday() {
        return firstBusWeekday;
    }

    public String getFirstBusSat() {
        return firstBusSat;
    }

    public String getFirstBusSun() {
        return firstBusSun;
    }

    public String getLastBusWeekday() {
        return lastBusWeekday;
    }

    public String getLastBusSat() {
        return lastBusSat;
    }

    public String getLastBusSun() {
        return lastBusSun;
    }

    public ArrivalRecord getArrival() {
        return arrival;
    }

    public void setArrival(ArrivalRecord arrival) {
        this.arrival = arrival;
    }

    /**
     * Neither link is checked, so a route with no direction, or a direction with no service,
     * throws NullPointerException here.
     */
    public String getServiceNo() {
        return busInfo.getBus().getServiceNo();
    }
}
