/*
 * Realm model for a saved stop. favId has only a getter, while title, stopCode and distance can be
 * rewritten. The services list holds the chosen services.
 */
package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A favourite bus stop with the services chosen for it. Stored as "Fav" in user.realm.
 */
@RealmClass(name = "Fav")
public class Favourite extends RealmObject {

    @PrimaryKey
    private String favId;

    private String title;

    /**
     * Kept as a code rather than a BusStop link because stops live in the default realm, and Realm
     * links cannot cross realms. Readers look the stop up with BusUtils.findBusStop.
     */
    @Index
    private String stopCode;

    /**
     * Kilometres from the last location to this favourite's stop, written by
     * MainActivity.updateDistances from the stop's coordinates.
     */
    private double distance;

    private RealmList<FavouriteService> favItemList = new RealmList<>();

    public String getFavId() {
        return favId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStopCode() {
        return stopCode;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public RealmList<FavouriteService> getServices() {
        return favItemList;
    }
}
