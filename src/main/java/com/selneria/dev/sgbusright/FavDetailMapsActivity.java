/*
 * Supplies the favourite-specific parts of the base map activity. It rejects a missing or blank
 * favourite id, starts an async query for that favourite in the config realm, and later resolves
 * the favourite's stop from the default realm. It also maps each kept service to a route in the
 * default realm by its route id. isDataReady both does the stop lookup and reports readiness.
 * getItems and getBusStopCode dereference favourite, which setupData assigns only while the config
 * realm is open.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;

import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.util.BusUtils;

import org.apache.commons.lang3.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;

/**
 * Map screen listing the services of the favourite whose id arrives as KEY_FAVID.
 */
public class FavDetailMapsActivity extends BusArrivalMapActivity<FavouriteService> {

    private Favourite favourite;
    private BusStop busStop;
    private String favId;

    @Override
    protected BusRoute findArrivalItem(Realm defaultRealm, FavouriteService item){
        return BusUtils.findBusRoute(defaultRealm, item.getRouteId());
    }

    @Override
    protected boolean validateArguments(Bundle args){
        favId = args.getString("KEY_FAVID");
        // null, "" and whitespace-only ids are all rejected.
        return !StringUtils.isBlank(favId);
    }

    @Override
    protected void setupData(){
        // The favourite lives in the user realm. Its stop is looked up once it has loaded.
        if (!getConfigRealm().isClosed()){
            // findFirstAsync returns at once, and the object stays invalid until the query
            // finishes. It also stays invalid if no favourite has this id.
            favourite = getConfigRealm().where(Favourite.class).equalTo("favId", favId).findFirstAsync();
        }
    }

    @Override
    protected RealmList<FavouriteService> getItems(){
        return favourite.getServices();
    }

    @Override
    protected boolean isDataReady(){
        // The stop is looked up once, on the first check after the favourite has loaded. Later
        // checks reuse busStop.
        if (busStop == null && favourite != null && favourite.isValid()){
            busStop = BusUtils.findBusStop(getDefaultRealm(), favourite.getStopCode());
        }
        // Stays false if the favourite was never found or its stop code matches no stop.
        return favourite != null && favourite.isValid() && busStop != null;
    }

    @Override
    protected BusStop getSelectedStop(){
        return busStop;
    }

    @Override
    protected String getBusStopCode(){
        return favourite.getStopCode();
    }
}
