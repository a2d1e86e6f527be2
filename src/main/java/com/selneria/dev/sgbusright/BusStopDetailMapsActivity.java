/*
 * Supplies one bus stop's data to the generic arrival map screen. The stop code comes from the
 * arguments, and the stop is queried asynchronously from the default Realm. Its routes serve as
 * the items, each used unchanged as its own arrival item.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;

import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;

import org.apache.commons.lang3.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;

public class BusStopDetailMapsActivity extends BusArrivalMapActivity<BusRoute> {

    private BusStop busStop;
    private String stopCode;

    @Override
    protected BusRoute findArrivalItem(Realm defaultRealm, BusRoute item){
        return item;
    }

    @Override
    protected boolean validateArguments(Bundle args){
        stopCode = args.getString("KEY_STOPCODE");
        // Rejects a null, empty or whitespace-only stop code.
        return !StringUtils.isEmpty(stopCode) && !StringUtils.isBlank(stopCode);
    }

    @Override
    protected void setupData(){
        // Simply query it
        if (!getDefaultRealm().isClosed()){
            busStop = getDefaultRealm().where(BusStop.class).equalTo("stopCode", stopCode).findFirstAsync();
        }
    }

    @Override
    protected RealmList<BusRoute> getItems(){
        // Needs isDataReady to be true first, as does getBusStopCode, since busStop is used
        // directly.
        return busStop.getRoutes();
    }

    @Override
    protected boolean isDataReady(){
        return busStop != null && busStop.isValid();
    }

    @Override
    protected BusStop getSelectedStop(){
        return busStop;
    }

    @Override
    protected String getBusStopCode(){
        return busStop.getStopCode();
    }
}
