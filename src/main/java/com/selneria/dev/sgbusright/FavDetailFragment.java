/*
 * Shows live arrival information for a saved favourite, one row per FavouriteService, and fetches
 * arrivals for one tapped service or for all of them. Two Realms are used: the default one for
 * routes and arrival data, and a user Realm from RealmConfig.getUserRealm() holding the Favourite
 * records; both open in onCreateView and close in onDestroyView. In onStart the favourite is
 * queried asynchronously by the KEY_FAVID argument, handed to the adapter and watched, and the
 * activity finishes if the favourite becomes invalid. A Runnable started 0.5 s after onResume, and
 * repeated every 45 s, clicks the activity's reload button while the network is up, so periodic
 * and manual reloads take the same path.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.BusStopDetailAdapter;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.rest.network.BusArrivalSpiceRequest;
import com.selneria.dev.sgbusright.rest.network.BusArrivalRequestListener;
import com.selneria.dev.sgbusright.rest.service.RestService;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.octo.android.robospice.SpiceManager;

import io.realm.Realm;
import io.realm.RealmChangeListener;

/**
 * The detailed information for a chosen favourite
 */
public class FavDetailFragment extends Fragment {

    private RecyclerView recyclerView;
    private BusStopDetailAdapter adapter;
    private FloatingActionButton fab;

    private Realm realm;
    /**
     * Holds the Favourite records. favChangeListener reacts to commits here, while changeListener
     * watches only the default Realm.
     */
    private Realm favRealm;
    private RealmChangeListener<Realm> changeListener;
    private RealmChangeListener<Favourite> favChangeListener;
    /**
     * Null until the first onStart, then a findFirstAsync result that may not have loaded yet.
     */
    private Favourite favorite;

    private Runnable refreshTask;
    private BusArrivalTracker helper;
    private SpiceManager spiceManager = new SpiceManager(RestService.class);


    // periodically reloads all routes while connected
    private void createRefreshTask() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // With no connection the request is skipped, but the task still reschedules
                // itself.
                if (BusUtils.isNetworkConnected(getActivity())) {
                    // only do request if there is connection
                    fab.performClick();
                }
                // Runs again every 45000 ms (45 s) until onPause removes it.
                recyclerView.postDelayed(this, 45000L);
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

        changeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                adapter.notifyDataSetChanged();
            }
        };

        // When the favourite no longer passes isValid(), a toast is shown and the host activity
        // finishes.
        favChangeListener = new RealmChangeListener<Favourite>() {
            @Override
            public void onChange(Favourite favorite) {
                // This listener stays registered until onStop, so a later deletion of the
                // favourite also ends up in the else branch. It also covers a KEY_FAVID that
                // matched nothing once the async query loads.
                if (favorite.isValid()) {
                    adapter.notifyDataSetChanged();
                } else {
                    // gone
                    BusUtils.showLongToast(
                            getActivity(),
                            R.string.msg_err_fav_not_exist);

                    getActivity().finish();
                }
            }
        };

        helper = new BusArrivalTracker(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup UI
        View view = inflater.inflate(R.layout.fragment_fav_detail, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_favdetail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // set divider on recycler view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        adapter = new BusStopDetailAdapter();
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new BusStopDetailAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View caller, int position) {
                Realm threadRealm = Realm.getDefaultInstance();

                try {
                    // Finds the route by the route id of the favourite service at this row, in the
                    // default Realm.
                    BusRoute busRoute = BusUtils
                            .findBusRoute(realm, FavDetailFragment.this.favorite.getServices().get(position).getRouteId());

                    // The loading flag is keyed by route id, and it is cleared by
                    // notifyRouteUpdated or onError.
                    adapter.setLoading(busRoute.getId(), true);
                    adapter.notifyItemChanged(position);

                    BusArrivalSpiceRequest spiceRequest = new BusArrivalSpiceRequest(
                            FavDetailFragment.this.favorite.getStopCode(),
                            busRoute.getService().getBus().getServiceNo());

                    // reload full route if position < 0
                    spiceManager.execute(spiceRequest, new FavDetailRequestListener(
                            position, busRoute.getService().getBus().getServiceNo()));
                } finally {
                    threadRealm.close();
                }
            }
        });

        adapter.setOnBusNoClickListener(new BusStopDetailAdapter.OnBusNoClickListener() {
            @Override
            public void onBusNoClick(View caller, int position) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Adding to the back stack lets Back dismiss the dialog and restore any dialog
                // removed above.
                ft.addToBackStack(null);

                // show fragment
                BusInfoDialogFragment dialog = BusInfoDialogFragment.newInstance(
                        FavDetailFragment.this.favorite.getServices().get(position).getRouteId());
                dialog.show(ft, "dialog");
            }
        });

        // The button belongs to the host activity's layout. The refresh task clicks it, so
        // periodic reloads depend on this listener.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_reload_all);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the request when the favourite is not loaded yet (before onStart) or no
                // longer passes isValid().
                if (favorite != null && favorite.isValid()) {

                    // i follows the adapter position, assuming the rows match the order of
                    // getServices.
                    int i = 0;
                    for (FavouriteService busService : favorite.getServices()) {
                        adapter.setLoading(busService.getRouteId(), true);
                        adapter.notifyItemChanged(i);

                        i++;
                    }

                    BusArrivalSpiceRequest spiceRequest = new BusArrivalSpiceRequest(favorite.getStopCode());
                    // reload full route if position < 0
                    spiceManager.execute(spiceRequest, new FavDetailRequestListener());
                }
            }
        });

        // setup persistence
        realm = Realm.getDefaultInstance();
        // Opened with the user Realm configuration, apart from the default Realm.
        favRealm = Realm.getInstance(RealmConfig.getUserRealm());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both Realms close together; their listeners were already removed in onStop.
        favRealm.close();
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

        if (refreshTask == null) {
            createRefreshTask();
        }

        // A 500 ms first delay starts a reload almost at once after resuming, instead of waiting
        // the full 45 s.
        recyclerView.postDelayed(refreshTask, 500L);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("BusRightTest", "FavDetail onStart");

        spiceManager.start(getActivity());

        // set parameter values
        Bundle args = getArguments();

        // Needs an arguments Bundle; without one, args is null and this line throws.
        String favId = args.getString("KEY_FAVID");
        // Re-queried on every onStart. favChangeListener fires when the async result loads and on
        // each later change.
        favorite = favRealm.where(Favourite.class)
                .equalTo("favId", favId)
                .findFirstAsync();

        // The adapter gets the unloaded placeholder, and the listeners redraw it as data arrives.
        adapter.setBusStop(favorite);

        favorite.addChangeListener(favChangeListener);
        realm.addChangeListener(changeListener);

    }


    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
        Log.d("BusRightTest", "FavDetail onStop");

        // These removals pair with the additions in onStart.
        realm.removeChangeListener(changeListener);
        favorite.removeChangeListener(favChangeListener);
    }


    /**
     * Connects arrival requests to this fragment's Realm, tracker and adapter. A position of -1
     * means a whole-favourite reload; a row position means a single service.
     */
    private final class FavDetailRequestListener extends BusArrivalRequestListener {

        /**
         * These defaults stay in place for the no-argument constructor. stopCode is what
         * getServiceNo returns, and the click handler passes the service number into it.
         */
        private int position = -1;
        private String stopCode = "";

        @Override
        protected Realm getRealm() {
            return realm;
        }

        private FavDetailRequestListener() {
            super();
        }

        private FavDetailRequestListener(int position, String stopCode) {
            super();
            this.position = position;
            this.stopCode = stopCode;
        }

        @Override
        protected void notifyRouteUpdated(String serviceNo) {
            if (adapter != null) {
                // Clears the loading flag under whatever key the base class reports, guarded by
                // the adapter null check.
                adapter.setLoading(serviceNo, false);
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
            // The toast uses the application context, not the activity.
            BusUtils.showLongToast(
                    getActivity().getApplicationContext(),
                    "Error: " + msg);

            // A position of 0 or more resets only that row. Otherwise every service row is reset,
            // matching the way the reload button marked them all.
            if (position >= 0) {
                // only has effect for single route update
                adapter.setLoading(
                        FavDetailFragment.this.favorite.getServices().get(position).getRouteId(), false);
                adapter.notifyItemChanged(position);
            } else {
                // call for each route for full route update
                int i = 0;
                // i follows the adapter position in service-list order.
                for (FavouriteService busService : FavDetailFragment.this.favorite.getServices()) {
                    adapter.setLoading(busService.getRouteId(), false);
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
