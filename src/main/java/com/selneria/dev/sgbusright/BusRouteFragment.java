/*
 * Shows the stops of one bus service in one direction as a list, read from Realm, and fetches live
 * arrival times for a stop when its row is tapped. onCreate reads the service number and direction
 * from the arguments. onCreateView builds the RecyclerView, gives the adapter that direction's
 * routes that have a bus stop, and registers a Realm-wide listener that redraws the list.
 * SpiceManager runs from onStart to onStop, and a refresh Runnable redraws every 30 seconds from
 * onResume to onPause. Each request gets a RouteRequestListener, which gives the shared
 * BusArrivalRequestListener logic this fragment's Realm, tracker and adapter.
 */
package com.selneria.dev.sgbusright;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.BusRouteListAdapter;
import com.selneria.dev.sgbusright.data.model.BusDirection;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.rest.network.BusArrivalSpiceRequest;
import com.selneria.dev.sgbusright.rest.network.BusArrivalRequestListener;
import com.selneria.dev.sgbusright.rest.service.RestService;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.octo.android.robospice.SpiceManager;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.OrderedRealmCollection;

/**
 * The detailed information for a chosen bus route
 */
public class BusRouteFragment extends Fragment {

    private RecyclerView recyclerView;

    private Realm realm;
    private RealmChangeListener<Realm> changeListener;
    private BusRouteListAdapter adapter;
    private BusArrivalTracker helper;

    /**
     * Stays null when no BusDirection matches in onCreateView; the click handler and onError index
     * into it by adapter position.
     */
    private OrderedRealmCollection<BusRoute> busStops;
    /**
     * Created with the fragment; started in onStart and asked to stop in onStop, so requests run
     * only while the fragment is started.
     */
    private SpiceManager spiceManager = new SpiceManager(RestService.class);

    private String serviceNo;
    private int direction;

    /**
     * Built lazily in onResume and then kept, so removeCallbacks in onPause finds the same
     * instance that was posted.
     */
    private Runnable refreshTask;


    // periodically redraws the list
    private void createRefreshTask(){
        refreshTask = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // Reposting itself repeats the redraw every 30000 ms (30 s) until onPause removes
                // the pending callback.
                recyclerView.postDelayed(this, 30000L);
            }
        };
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is only assigned in onCreateView, but this listener is registered at the end
        // of onCreateView, so the adapter exists by the time it fires.
        changeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                adapter.notifyDataSetChanged();
            }
        };

        helper = new BusArrivalTracker(getActivity());

        // get parameter values
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle; without one, args is null and
        // this line throws. A missing KEY_DIRECTION makes getInt return 0.
        serviceNo = args.getString("KEY_SERVICENO");
        direction = args.getInt("KEY_DIRECTION");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup UI
        View view = inflater.inflate(R.layout.fragment_busroute, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_busroute);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        // Promises RecyclerView that adapter changes never change the view's own size, so item
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        // set divider on recycler view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new BusRouteListAdapter();
        adapter.setItemClickListener(new BusRouteListAdapter.OnBusRouteItemClickListener() {
            @Override
            public void onItemClick(View caller, int position) {
                // The position indexes busStops directly, so the adapter's rows must be in the
                // same order as the collection passed to setBusRoutes.
                BusRoute stop = busStops.get(position);

                // The row is flagged as loading by route id and redrawn before the request goes
                // out. RouteRequestListener clears the flag through notifyRouteUpdated or onError.
                adapter.setLoading(stop.getId(), true);
                adapter.notifyItemChanged(position);

                // The stop's code and the service number go into the request. The listener gets
                // the row position (always >= 0 here), so hasServiceFilter returns true for it.
                BusArrivalSpiceRequest spiceRequest = new BusArrivalSpiceRequest(
                        stop.getBusStop().getStopCode(),
                        stop.getService().getBus().getServiceNo());

                // reload full route if position < 0
                spiceManager.execute(spiceRequest, new RouteRequestListener(
                        position, stop.getService().getBus().getServiceNo()));
            }
        });
        recyclerView.setAdapter(adapter);

        // setup persistence
        realm = Realm.getDefaultInstance();

        // Takes the first BusDirection whose service number and direction both match the
        // arguments.
        BusDirection dir = realm.where(BusDirection.class)
                .equalTo("bus.serviceNo", serviceNo)
                .equalTo("direction", direction)
                .findFirst();

        if(dir != null){
            // The isNotNull filter drops routes without a bus stop, so stop.getBusStop() in the
            // click handler never dereferences null.
            busStops = dir
                    .getRoutes()
                    .where()
                    .isNotNull("busStop")
                    .findAll();

            adapter.setBusRoutes(busStops);
        }

        // Any commit on this Realm redraws the whole list. The listener is removed in
        // onDestroyView before the Realm is closed.
        realm.addChangeListener(changeListener);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        realm.removeChangeListener(changeListener);
        realm.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // refreshTask is non-null here because onResume always creates it before any onPause.
        recyclerView.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshTask == null){
            createRefreshTask();
        }
        // The first redraw comes 30 s after resuming, not at once.
        recyclerView.postDelayed(refreshTask, 30000L);
    }

    @Override
    public void onStart() {
        super.onStart();

        spiceManager.start(getActivity());
    }


    @Override
    public void onStop() {
        // shouldStop is only called on a started manager, which keeps onStop from acting on one
        // that never started.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }


    /**
     * Connects the shared arrival listener to this fragment's Realm, BusArrivalTracker and adapter. A
     * position of -1 means a full-route reload; any other value is the clicked row.
     */
    private final class RouteRequestListener
            extends BusArrivalRequestListener {

        /**
         * The constructor always overwrites these defaults. stopCode is what getServiceNo returns,
         * and the click handler passes the service number into it.
         */
        private int position = -1;
        private String stopCode = "";

        RouteRequestListener(int position, String stopCode){
            super();
            this.position = position;
            this.stopCode = stopCode;
        }

        @Override
        protected Realm getRealm() {
            return realm;
        }

        @Override
        protected void notifyRouteUpdated(String serviceNo) {
            // Clears the loading flag under whatever key the base class passes. The adapter null
            // check guards against it being unset.
            if (adapter != null){
                adapter.setLoading(serviceNo, false);
            }
        }

        /**
         * Nothing is needed here: any commit on this Realm already triggers changeListener's full
         * redraw.
         */
        @Override
        protected void onSaveComplete() {
        }

        @Override
        protected BusArrivalTracker getArrivalStore() {
            return helper;
        }

        @Override
        protected void onError(String msg) {
            BusUtils.showLongToast(getActivity(), "Error: " + msg);

            // A position of 0 or more clears one row. Otherwise every row is cleared, because a
            // full-route request marks them all.
            if (position >= 0){
                // only has effect for single route update
                adapter.setLoading(busStops.get(position).getId(), false);
                adapter.notifyItemChanged(position);
            }
            else {
                // call for each route for full route update
                int i = 0;
                // The for-each loop gives no index, so i follows the adapter row, assuming the row
                // order matches busStops.
                for(BusRoute stop : busStops){
                    adapter.setLoading(stop.getId(), false);
                    adapter.notifyItemChanged(i);
                    i++;
                }
            }
        }

        @Override
        protected boolean hasServiceFilter() {
            // true tells the base class to handle only the one service from getServiceNo.
            return (position >= 0);
        }

        @Override
        protected String getServiceNo() {
            return stopCode;
        }
    }
}
