/*
 * A Realm model for one alert whose accessors use names that differ from the stored fields. clock
 * is exposed as time, fav as favorite, trigger and duration as minute counts, and lastActiveDate
 * as the activated time. active, lastActiveDate and createdAt have setters only, and alertId has a
 * getter only, so nothing in the class reads those three back or writes the id.
 */
package com.selneria.dev.sgbusright.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * An arrival alert for a favourite at a time of day, repeated on the chosen weekdays. Stored in
 * user.realm.
 */
public class Alert extends RealmObject {

    /**
     * Realm keeps primary keys unique, so no two alerts can share an id.
     */
    @PrimaryKey
    private String alertId;

    /**
     * Stored as a full Date, read and written through getTime and setTime.
     */
    private Date clock;

    /**
     * A Realm link can only point into the same realm, and Favourite is also stored in user.realm.
     */
    private Favourite fav;

    /**
     * Read and written through getTriggerMinutes and setTriggerMinutes.
     */
    private int trigger;

    /**
     * Read and written through getDurationMinutes and setDurationMinutes.
     */
    private int duration;

    /**
     * The seven repeat flags below, one per weekday from Sunday to Saturday, are independent
     * booleans with their own accessors. Any combination can be stored, including all false.
     */
    private boolean repeatSun;

    private boolean repeatMon;

    private boolean repeatTue;

    private boolean repeatWed;

    private boolean repeatThu;

    private boolean repeatFri;

    private boolean repeatSat;

    /**
     * Separate from active: the class lets an alert be enabled without being active, and the
     * reverse.
     */
    private boolean enable;

    private boolean active;

    private Date lastActiveDate;

    private Date createdAt;

    public String getAlertId() {
        return alertId;
    }

    public Date getTime() {
        return clock;
    }

    public void setTime(Date clock) {
        this.clock = clock;
    }

    public Favourite getFavorite() {
        return fav;
    }

    public void setFavorite(Favourite fav) {
        this.fav = fav;
    }

    public int getTriggerMinutes() {
        return trigger;
    }

    public void setTriggerMinutes(int trigger) {
        this.trigger = trigger;
    }

    public int getDurationMinutes() {
        return duration;
    }

    public void setDurationMinutes(int duration) {
        this.duration = duration;
    }

    public boolean isSunday() {
        return repeatSun;
    }

    public void setSunday(boolean repeatSun) {
        this.repeatSun = repeatSun;
    }

    public boolean isMonday() {
        return repeatMon;
    }

    public void setMonday(boolean repeatMon) {
        this.repeatMon = repeatMon;
    }

    public boolean isTuesday() {
        return repeatTue;
    }

    public void setTuesday(boolean repeatTue) {
        this.repeatTue = repeatTue;
    }

    public boolean isWednesday() {
        return repeatWed;
    }

    public void setWednesday(boolean repeatWed) {
        this.repeatWed = repeatWed;
    }

    public boolean isThursday() {
        return repeatThu;
    }

    public void setThursday(boolean repeatThu) {
        this.repeatThu = repeatThu;
    }

    public boolean isFriday() {
        return repeatFri;
    }

    public void setFriday(boolean repeatFri) {
        this.repeatFri = repeatFri;
    }

    public boolean isSaturday() {
        return repeatSat;
    }

    public void setSaturday(boolean repeatSat) {
        this.repeatSat = repeatSat;
    }

    public boolean isEnabled() {
        return enable;
    }

    public void setEnabled(boolean enable) {
        this.enable = enable;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setActivatedTime(Date lastActiveDate) {
        this.lastActiveDate = lastActiveDate;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
