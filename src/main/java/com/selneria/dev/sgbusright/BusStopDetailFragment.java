/*
 * Shows the bus services that serve one stop and fetches live arrivals for a tapped service or,
 * through the activity's floating button, for every service at the stop. In onStart the stop is
 * queried asynchronously by the KEY_STOPCODE argument and handed to the adapter. A one-shot
 * listener redraws once that query loads, and a Realm-wide listener redraws on later commits. The
 * Realm opens in onCreateView and closes in onDestroyView, listeners and SpiceManager run from
 * onStart to onStop, and a 30-second redraw Runnable runs from onResume to onPause.
 * StopDetailRequestListener links each request to this fragment's Realm, tracker and adapter.
 */
package com.selneria.dev.sgbusright;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.BusStopAdapter;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.rest.network.BusArrivalSpiceRequest;
import com.selneria.dev.sgbusright.rest.network.BusArrivalRequestListener;
import com.selneria.dev.sgbusright.rest.service.RestService;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.octo.android.robospice.SpiceManager;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class BusStopDetailFragment extends Fragment {

    private RecyclerView recyclerView;
    private BusStopAdapter adapter;
    private FloatingActionButton fab;

    private Realm realm;
    private RealmChangeListener<Realm> changeListener;
    /**
     * Watches the asynchronously loaded BusStop; it is attached in onStart and detaches itself
     * after its first call.
     */
    private RealmChangeListener<BusStop> stopChangeListener;
    /**
     * Replaced on every onStart by a findFirstAsync result, so its fields are readable only after
     * the query has loaded.
     */
    private BusStop stop;

    private BusArrivalTracker helper;
    private SpiceManager spiceManager = new SpiceManager(RestService.class);

    private Runnable refreshTask;


    // periodically redraws the list
    private void createRefreshTask(){
        refreshTask = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // Reposting itself repeats the redraw every 30000 ms until onPause removes it.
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

        // Registered in onStart, after onCreateView has assigned the adapter.
        changeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                adapter.notifyDataSetChanged();
            }
        };

        // Fires once and removes itself after its first notification. It redraws only when the
        // stop passes isValid().
        stopChangeListener = new RealmChangeListener<BusStop>() {
            @Override
            public void onChange(BusStop element) {

                // isValid is false when the async query matched no stop or the stop was deleted;
                // the redraw is skipped then, but the listener is still removed.
                if (element.isValid()){
                    adapter.notifyDataSetChanged();
                }
                // After this, redraws come only from the Realm-wide changeListener.
                stop.removeChangeListener(this);
            }
        };

        helper = new BusArrivalTracker(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup UI
        View view = inflater.inflate(R.layout.fragment_busstopdetail, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_busstopdetail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // set divider on recycler view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        adapter = new BusStopAdapter();
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new BusStopAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View caller, int position) {
                // Row positions map straight onto the stop's route list, so the adapter must show
                // the routes in that order.
                BusRoute stop = BusStopDetailFragment.this.stop.getRoutes().get(position);
                // The row's checked flag is set by route id before the request. notifyRouteUpdated
                // or onError clears it.
                adapter.setChecked(stop.getId(), true);
                adapter.notifyItemChanged(position);

                BusArrivalSpiceRequest spiceRequest = new BusArrivalSpiceRequest(
                        BusStopDetailFragment.this.stop.getStopCode(),
                        stop.getService().getBus().getServiceNo());

                // reload full route if position < 0
                spiceManager.execute(spiceRequest, new StopDetailRequestListener(
                        position, stop.getService().getBus().getServiceNo()));
            }
        });

        adapter.setButtonClickListener(new BusStopAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(View caller, int position) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any fragment already tagged "dialog" goes through ft.remove in the same transaction
                // that shows the new dialog under that tag.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null){
                    ft.remove(prev);
                }
                // Adding the transaction to the back stack lets Back dismiss the dialog by
                // reversing the transaction, including the removal of any earlier dialog.
                ft.addToBackStack(null);

                // show fragment
                BusInfoDialogFragment dialog = BusInfoDialogFragment.newInstance(
                        BusStopDetailFragment.this.stop.getRoutes().get(position).getId());
                dialog.show(ft, "dialog");
            }
        });

        // The button belongs to the host activity's layout, not this fragment's view, so the
        // activity must contain fab_reload_all or the next line throws. setOnClickListener
        // replaces any listener set on it earlier.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_reload_all);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                // Every route row is marked checked in list order, with i as the adapter position,
                // before the single whole-stop request is sent.
                for(BusRoute rt : stop.getRoutes()){
                    adapter.setChecked(rt.getId(), true);
                    adapter.notifyItemChanged(i);
                    i++;
                }

                // The stop-code-only request covers the whole stop. The no-argument listener keeps
                // position at -1, so hasServiceFilter is false.
                BusArrivalSpiceRequest spiceRequest = new BusArrivalSpiceRequest(stop.getStopCode());
                spiceManager.execute(spiceRequest, new StopDetailRequestListener());
            }
        });

        // setup persistence
        realm = Realm.getDefaultInstance();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listeners on this Realm were already removed in onStop, which comes before
        // onDestroyView.
        realm.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        recyclerView.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshTask == null){
            createRefreshTask();
        }

        // The first redraw comes 30 s after resuming.
        recyclerView.postDelayed(refreshTask, 30000L);

    }

    @Override
    public void onStart() {
        super.onStart();

        spiceManager.start(getActivity());

        // set parameter values
        Bundle args = getArguments();

        // Needs an arguments Bundle; without one, args is null and this line throws.
        String stopCode = args.getString("KEY_STOPCODE");
        // findFirstAsync returns at once with an object that is not yet loaded. stopChangeListener
        // fires when the query finishes.
        stop = realm.where(BusStop.class)
                .equalTo("stopCode", stopCode)
                .findFirstAsync();

        // The adapter gets the placeholder straight away, and the listeners redraw it once it
        // loads.
        adapter.setBusStops(stop);

        stop.addChangeListener(stopChangeListener);
        realm.addChangeListener(changeListener);
    }


    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();

        // These listener removals pair with the additions in onStart, so each start/stop cycle
        // leaves no listener behind.
        stop.removeChangeListener(stopChangeListener);
        realm.removeChangeListener(changeListener);
    }


    /**
     * Connects arrival requests to this fragment's Realm, tracker and adapter. The no-argument
     * constructor keeps position -1 and an empty service for a whole-stop reload; the other takes
     * the row position and the service number.
     */
    private final class StopDetailRequestListener extends BusArrivalRequestListener {

        private int position = -1;
        private String stopCode = "";

        public StopDetailRequestListener(){
            super();
        }

        public StopDetailRequestListener(int position, String stopCode){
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
            if (adapter != null){
                // Clears the checked flag under whatever key the base class reports. The adapter
                // null check covers it being unset.
                adapter.setChecked(serviceNo, false);
            }
        }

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

            // A position of 0 or more resets just that row. Otherwise every route row is reset,
            // matching the way the reload button marked them all.
            if (position >= 0){
                // only has effect for single route update
                adapter.setChecked(stop.getRoutes().get(position).getId(), false);
                adapter.notifyItemChanged(position);
            }
            else{
                // call for each route for full route update
                int i = 0;
                // i follows the adapter position, assuming the rows are in route-list order.
                for(BusRoute rt : stop.getRoutes()){
                    adapter.setChecked(rt.getId(), false);
                    adapter.notifyItemChanged(i);

                    i++;
                }
            }
        }

        @Override
        protected boolean hasServiceFilter() {
            // true restricts the base class to the single service from getServiceNo.
            return (position >= 0);
        }

        @Override
        protected String getServiceNo() {
            return stopCode;
        }
    }
}
