package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A bus service number with its operator, category and end stops. Stored in the default realm
 * (core1.realm).
 */
public class BusService extends RealmObject {

    @PrimaryKey
    private String serviceNo;

    private int serviceNoNum;

    private String operator;

    private String category;

    private BusStop busStopStart;

    private BusStop busStopEnd;

    public String getServiceNo() {
        return serviceNo;
    }

    public String getOperator() {
        return operator;
    }

    public String getCategory() {
        return category;
    }

    public BusStop getOrigin() {
        return busStopStart;
    }

    public BusStop getDestination() {
        return busStopEnd;
    }
}
