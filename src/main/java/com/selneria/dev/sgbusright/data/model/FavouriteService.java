package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * One bus service kept in a favourite, identified by the route id of the favourite's stop. Stored
 * as "FavItem" in user.realm.
 */
@RealmClass(name = "FavItem")
public class FavouriteService extends RealmObject {

    private String favId;

    private String serviceNo;

    private String routeIdStart;

    private String routeIdEnd;

    public void setFavId(String favId) {
        this.favId = favId;
    }

    public String getServiceNo() {
        return serviceNo;
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public String getRouteId() {
        return routeIdStart;
    }

    public void setRouteId(String routeId) {
        this.routeIdStart = routeId;
    }
}
