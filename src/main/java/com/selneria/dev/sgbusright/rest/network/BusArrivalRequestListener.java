package com.selneria.dev.sgbusright.rest.network;

import com.selneria.dev.sgbusright.BaseApp;
import com.selneria.dev.sgbusright.data.model.ArrivalRecord;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.NextBusRecord;
import com.selneria.dev.sgbusright.rest.model.BusArrival;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusArrivalTracker.ArrivalTiming;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Saves an arrival answer as arrival records, one per route of the answered stop, and tells the
 * subclass which routes were updated. Subclasses supply the realm, the tracker that parses the
 * next buses, the service filter of their request and the callbacks. RoboSpice calls back on the
 * main thread, so the records are written in one synchronous transaction.
 */
public abstract class BusArrivalRequestListener implements RequestListener<BusArrival> {

    private static final String STATUS_IN_OPERATION = "In Operation";
    private static final String STATUS_NOT_IN_OPERATION = "Not In Operation";

    /**
     * The realm the arrival records are written to, the default realm.
     */
    protected abstract Realm getRealm();

    /**
     * The tracker that turns each service's next buses into arrival timings.
     */
    protected abstract BusArrivalTracker getArrivalStore();

    /**
     * True when the request was for the one service getServiceNo() returns.
     */
    protected abstract boolean hasServiceFilter();

    /**
     * The service number of a filtered request.
     */
    protected abstract String getServiceNo();

    /**
     * Called once for every route whose arrival record was saved.
     *
     * @param routeId The Route ID.
     */
    protected abstract void notifyRouteUpdated(String routeId);

    /**
     * Called after every route of the answer has been saved and notified.
     */
    protected abstract void onSaveComplete();

    /**
     * Called when the request failed.
     *
     * @param msg The failure message.
     */
    protected abstract void onError(String msg);

    /**
     * Saves the answer. Each route of the stop for a service in the answer gets status "In
     * Operation" and that service's next three buses. The other routes of the stop (of the
     * requested service, for a filtered request) get "Not In Operation" and no buses. Stale records
     * are cleaned up first.
     *
     * @param busArrival The answer for one stop.
     */
    @Override
    public void onRequestSuccess(final BusArrival busArrival) {
        final String stopCode = busArrival.getBusStopCode();
        final Date now = new Date();
        final List<String> updatedRouteIds = new ArrayList<>();

        // The whole stop: the records of the answered service are saved afresh below anyway.
        BusArrivalTracker.deleteStaleRecords(BaseApp.getAppContext(), stopCode, null);

        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (BusArrival.Services service : busArrival.getServices()) {
                    if (hasServiceFilter() && !getServiceNo().equals(service.getServiceNo())) {
                        continue;
                    }

                    getArrivalStore().clear();
                    getArrivalStore().addNextBus(service.getNextBus(1));
                    getArrivalStore().addNextBus(service.getNextBus(2));
                    getArrivalStore().addNextBus(service.getNextBus(3));

                    for (BusRoute route : queryRouteStops(realm, service.getNextBus(), stopCode,
                            service.getServiceNo())) {
                        saveArrival(realm, route, stopCode, service.getServiceNo(),
                                STATUS_IN_OPERATION, now);
                        updatedRouteIds.add(route.getId());
                    }
                }

                // The routes left over have no service in the answer; an empty tracker gives
                // each of them three records without an estimate.
                getArrivalStore().clear();
                for (BusRoute route : queryRouteStops(realm, null, stopCode,
                        hasServiceFilter() ? getServiceNo() : null)) {
                    if (!updatedRouteIds.contains(route.getId())) {
                        saveArrival(realm, route, stopCode, route.getServiceNo(),
                                STATUS_NOT_IN_OPERATION, now);
                        updatedRouteIds.add(route.getId());
                    }
                }
            }
        });

        for (String routeId : updatedRouteIds) {
            notifyRouteUpdated(routeId);
        }

        onSaveComplete();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        onError(spiceException.getMessage());
    }

    /**
     * Finds the routes of a service that call at a stop, or of every service when serviceNo is
     * blank. The next bus does not narrow them.
     *
     * @param realm     The Realm instance.
     * @param nextBus   The service's next bus; may be null.
     * @param stopCode  The Bus Stop Code.
     * @param serviceNo The Service No, or blank for every service.
     * @return The matching routes, possibly none.
     */
    protected RealmResults<BusRoute> queryRouteStops(Realm realm, BusArrival.Services.NextBus nextBus,
                                                     String stopCode, String serviceNo) {
        RealmQuery<BusRoute> query = realm.where(BusRoute.class)
                .equalTo("busStop.stopCode", stopCode);

        if (!StringUtils.isBlank(serviceNo)) {
            query.equalTo("busInfo.bus.serviceNo", serviceNo);
        }

        return query.findAll();
    }

    /**
     * Find a Bus Route using the specified Route ID.
     *
     * @param realm   The Realm instance.
     * @param routeId The Route ID.
     * @return The Bus Route, otherwise null if not found.
     */
    protected BusRoute findRouteStop(Realm realm, String routeId) {
        return BusUtils.findBusRoute(realm, routeId);
    }

    /**
     * Creates or updates the route's arrival record from the tracker's first three timings and
     * links it from the route. Runs inside the caller's transaction.
     */
    private void saveArrival(Realm realm, BusRoute route, String stopCode, String serviceNo,
                             String status, Date now) {
        ArrivalRecord record = realm.where(ArrivalRecord.class)
                .equalTo("routeId", route.getId())
                .findFirst();

        if (record == null) {
            record = realm.createObject(ArrivalRecord.class);
            record.setRouteId(route.getId());
        }

        record.setStopCode(stopCode);
        record.setServiceNo(serviceNo);
        record.setStatus(status);
        record.setLastUpdated(now);
        record.setNextBus1(saveNextBus(realm, record.getNextBus1(), getArrivalStore().getArrival(0)));
        record.setNextBus2(saveNextBus(realm, record.getNextBus2(), getArrivalStore().getArrival(1)));
        record.setNextBus3(saveNextBus(realm, record.getNextBus3(), getArrivalStore().getArrival(2)));

        route.setArrival(record);
    }

    /**
     * Writes one timing into the given next-bus record, or into a new one when it is null. A
     * missing timing carries -999 minutes; the load is never null.
     */
    private NextBusRecord saveNextBus(Realm realm, NextBusRecord nextBus, ArrivalTiming timing) {
        if (nextBus == null) {
            nextBus = realm.createObject(NextBusRecord.class);
        }

        nextBus.setMinutes(timing.getMinutesRemaining());
        nextBus.setVisitNumber(timing.getVisitNumber());
        nextBus.setLoad(timing.getLoad() != null ? timing.getLoad() : "");
        nextBus.setFeature(timing.getFeature());
        nextBus.setLatitude(timing.getLatitude());
        nextBus.setLongitude(timing.getLongitude());

        return nextBus;
    }
}
