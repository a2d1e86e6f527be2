/*
 * Collects the upcoming arrivals of one bus service for display. addNextBus checks each API entry
 * and hands it to addArrival, which parses the timestamp through the BusArrivalFormatter and works
 * out the whole minutes left and the display text. The entry is kept only if it parsed, so
 * positions follow the order of successful adds. getArrival answers any position, returning a
 * fresh default timing when the position is out of range. deleteStaleRecords is a separate static
 * helper that trims stored arrival records in Realm.
 */
package com.selneria.dev.sgbusright.util;

import android.content.Context;
import android.util.Log;

import com.selneria.dev.sgbusright.data.model.ArrivalRecord;
import com.selneria.dev.sgbusright.rest.model.BusArrival;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * To contain and track bus arrival timing.
 */
public class BusArrivalTracker {
    private BusArrivalFormatter formatter;
    private ArrayList<ArrivalTiming> arrivals;

    public BusArrivalTracker(Context context) {
        formatter = new BusArrivalFormatter(context);
        arrivals = new ArrayList<>(3);
    }

    /**
     * Does its work only when more than 60000 ms have passed since the time stored in AppPrefs;
     * that time is updated before the transaction starts, so calls within the next minute skip it.
     * Example: a call 40 seconds after the last cleanup does nothing. The deletion itself runs
     * asynchronously in its own backgroundRealm.
     */
    public static void deleteStaleRecords(Context context, String stopCode, String serviceNo) {
        Date now = new Date();

        if ((now.getTime() - AppPrefs.getLastBusArrivalCleanupTime(context)) > 60000L) {
            // To clean up old bus arrival timing if there are any older than 5 minutes
            Log.d("SGBusRight", "Cleaning up old bus arrival timing, if there are any older than 5 minutes.");
            AppPrefs.setLastBusArrivalCleanupTime(context, now);

            Realm realm = Realm.getDefaultInstance();
            try {
                realm.executeTransactionAsync(new Realm.Transaction() {

                    @Override
                    public void execute(Realm backgroundRealm) {
                        Calendar expiryTime = Calendar.getInstance();
                        expiryTime.add(Calendar.MINUTE, -5);

                        RealmQuery records = backgroundRealm
                                .where(ArrivalRecord.class)
                                .lessThan("lastResultDate", expiryTime.getTime());

                        // A blank stopCode or serviceNo drops that filter, so with both blank the
                        // stale records of every stop and service are removed.
                        if (!org.apache.commons.lang3.StringUtils.isBlank(stopCode)) {
                            records.equalTo("stopCode", stopCode);
                        }

                        if (!org.apache.commons.lang3.StringUtils.isBlank(serviceNo)) {
                            records.equalTo("serviceNo", serviceNo);
                        }

                        RealmResults list = records.findAll();

                        if (list.size() > 0) {
                            // The linked next bus objects are deleted one by one before the parent
                            // rows, since Realm does not remove linked objects along with their
                            // parent.
                            for (ArrivalRecord item : (RealmResults<ArrivalRecord>) list) {
                                if (item.getNextBus1() != null) {
                                    item.getNextBus1().deleteFromRealm();
                                }

                                if (item.getNextBus2() != null) {
                                    item.getNextBus2().deleteFromRealm();
                                }

                                if (item.getNextBus3() != null) {
                                    item.getNextBus3().deleteFromRealm();
                                }
                            }

                            list.deleteAllFromRealm();
                        }
                    }
                });
            } finally {
                realm.close();
            }
        }
    }

    /**
     * A timestamp that fails to parse marks the entry inactive, with -999 minutes and "ERR", so
     * the final check drops it; only active entries with non-blank display text are stored.
     */
    private void addArrival(String estimatedArrival, int visitNo, String load, String feature, double latitude, double longitude) {
        ArrivalTiming newEntry = new ArrivalTiming().withDefaults();

        try {
            newEntry.setEstimatedArrival(formatter.parseTimestamp(estimatedArrival));
            newEntry.setMinutesRemaining(minutesUntil(newEntry.getEstimatedArrival()));
            newEntry.setDisplayEta(formatEta(newEntry.getMinutesRemaining()));
        } catch (ParseException ex) {
            newEntry.setMinutesRemaining(-999);
            newEntry.setDisplayEta("ERR");
            newEntry.setActive(false);
        }

        newEntry.setVisitNumber(visitNo);
        newEntry.setLoad(load);
        newEntry.setFeature(feature);
        newEntry.setLatitude(latitude);
        newEntry.setLongitude(longitude);

        if (newEntry.isActive() && !org.apache.commons.lang3.StringUtils.isBlank(newEntry.getDisplayEta())) {
            arrivals.add(newEntry);
        }
    }

    /**
     * Whole minutes from now, truncated toward zero: 90 seconds ahead gives 1, 30 seconds ahead
     * gives 0 and 90 seconds past gives -1. A null time gives the -999 marker that withDefaults
     * also uses.
     */
    public int minutesUntil(Date time) {
        int minutes = -999;

        if (time != null) {
            Calendar now = Calendar.getInstance();

            Date dateTime = time;
            long milliseconds = dateTime.getTime() - now.getTime().getTime();
            minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        }

        return minutes;
    }

    public void clear() {
        arrivals.clear();
    }

    public boolean isValidIndex(int position) {
        return position >= 0 && arrivals.size() > position;
    }

    /**
     * Returns false only when the entry or its estimated time is missing or empty. True does not
     * mean the entry was stored, since addArrival still drops times that do not parse. Coordinates
     * and the visit number go through the BusUtils parsers, with 1 passed for the visit number.
     */
    public boolean addNextBus(BusArrival.Services.NextBus nextBus) {
        boolean result = true;

        if (nextBus == null || nextBus.getEstimatedArrival() == null ||
                nextBus.getEstimatedArrival().isEmpty()) {
            // Skip non-existent estimation time or not in operation
            result = false;
        } else {
            double latitude = BusUtils.parseDoubleSafe(nextBus.getLatitude());
            double longitude = BusUtils.parseDoubleSafe(nextBus.getLongitude());
            int visitNume = BusUtils.parseIntSafe(nextBus.getVisitNumber(), 1);

            addArrival(nextBus.getEstimatedArrival(), visitNume, nextBus.getLoad(),
                    nextBus.getFeature(), latitude, longitude);
        }

        return result;
    }

    /**
     * An out-of-range position gets a new default timing that is not stored: -999 minutes, empty
     * display text and active set to true.
     */
    public ArrivalTiming getArrival(int position) {
        return isValidIndex(position) ? arrivals.get(position) : new ArrivalTiming().withDefaults();
    }

    public String formatEta(int minutesRemaining) {
        return formatter.formatEta(minutesRemaining);
    }

    /**
     * Inner class, so each timing belongs to a tracker instance. The tracker builds timings
     * through the private withDefaults, which sets the current time, -999 minutes and empty
     * strings, and returns the same object for chaining.
     */
    public class ArrivalTiming {
        private Date estimatedArrival;
        private int minutesRemaining;
        private String displayEta;
        private int visitNumber;
        private String load;
        private String feature;
        private double latitude;
        private double longitude;
        private boolean active;

        private ArrivalTiming withDefaults() {
            setEstimatedArrival(new Date());
            setMinutesRemaining(-999);
            setDisplayEta("");
            setVisitNumber(1);
            setLoad("");
            setFeature("");
            setLatitude(0.0D);
            setLongitude(0.0D);
            setActive(true);

            return this;
        }

        public Date getEstimatedArrival() {
            return estimatedArrival;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setMinutesRemaining(int minutesRemaining) {
            this.minutesRemaining = minutesRemaining;
        }

        public void setDisplayEta(String displayEta) {
            this.displayEta = displayEta;
        }

        public void setEstimatedArrival(Date estimatedArrival) {
            this.estimatedArrival = estimatedArrival;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public int getMinutesRemaining() {
            return minutesRemaining;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setVisitNumber(int visitNumber) {
            this.visitNumber = visitNumber;
        }

        public void setLoad(String load) {
            this.load = load;
        }

        public String getDisplayEta() {
            return displayEta;
        }

        public void setFeature(String feature) {
            this.feature = feature;
        }

        public int getVisitNumber() {
            return visitNumber;
        }

        public String getLoad() {
            return load;
        }

        public String getFeature() {
            return feature;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isActive() {
            return active;
        }
    }
}
