/*
 * Realm model for a cached arrival result. Its route, stop and service fields are write-only here,
 * while the update time, status and three next-bus links are both read and written.
 */
package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * The latest arrival result for one route: its status and the next three buses. Stored as
 * "BusArrInfo" in the default realm (core1.realm).
 */
@RealmClass(name = "BusArrInfo")
public class ArrivalRecord extends RealmObject {

    /**
     * Indexed for lookups by route but not a primary key, so Realm itself does not stop two
     * records from sharing a route id.
     */
    @Index
    private String routeId;

    private String stopCode;

    private String serviceNo;

    /**
     * Exposed as getLastUpdated and setLastUpdated.
     */
    private Date lastResultDate;

    private String status;

    /**
     * Each next-bus link is null until a setter stores a NextBusRecord, so a reader may find any
     * of the three unset.
     */
    private NextBusRecord firstBus;

    private NextBusRecord secondBus;

    private NextBusRecord thirdBus;

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public Date getLastUpdated() {
        return lastResultDate;
    }

    public void setLastUpdated(Date lastResultDate) {
        this.lastResultDate = lastResultDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public NextBusRecord getNextBus1() {
        return firstBus;
    }

    public void setNextBus1(NextBusRecord firstBus) {
        this.firstBus = firstBus;
    }

    public NextBusRecord getNextBus2() {
        return secondBus;
    }

    public void setNextBus2(NextBusRecord secondBus) {
        this.secondBus = secondBus;
    }

    public NextBusRecord getNextBus3() {
        return thirdBus;
    }

    public void setNextBus3(NextBusRecord thirdBus) {
        this.thirdBus = thirdBus;
    }
}
