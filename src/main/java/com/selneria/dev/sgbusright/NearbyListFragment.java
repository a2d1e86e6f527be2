/*
 * Lists bus stops from the default Realm, sorted by distance and then description, and lets the
 * user search them. Each onStart opens the Realm and runs an async query for stops that have
 * routes, whose description is not exactly Express or Non Stop in any case, and whose coordinates
 * are not zero. Each onStop removes the change listener, drops the results and closes the Realm.
 * Typing a query swaps in a synchronous search under the same filters, and clearing or closing the
 * search restores the full list.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.NearbyStopAdapter;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

public class NearbyListFragment extends Fragment {
    private Realm stopRealm;
    private RealmResults<BusStop> nearbyResults;
    private RealmResults<BusStop> searchResults;

    /**
     * Paired by index with sortOrders: distance ascending, then description ascending for ties.
     */
    private static final String[] sortFields = new String[] {"distance", "description"};

    private static final Sort[] sortOrders = new Sort[] {Sort.ASCENDING, Sort.ASCENDING};

    /**
     * Redraws the adapter once the async query has loaded. During a search the adapter holds
     * searchResults instead, but it is refreshed by the same call.
     */
    private RealmChangeListener<RealmResults<BusStop>> changeListener;

    private RecyclerView recyclerView;
    private NearbyStopAdapter adapter;
    private SearchView searchView;
    private FirebaseAnalytics analytics;

    /**
     * Turned on by any query change and off only by closing the search view. onStart reads it to
     * reapply the last query.
     */
    private boolean searchActive = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // While searching, the adapter shows searchResults, which change with nearbyResults, so
        // either list is refreshed. This fragment has no empty cover to update.
        changeListener = new RealmChangeListener<RealmResults<BusStop>>() {
            @Override
            public void onChange(RealmResults<BusStop> stops) {
                if (stops.isLoaded()) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView, since each keystroke already
                // filters the list.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchActive = true;
                if (newText.length() > 0) {
                    // Text made only of spaces reaches filterStops, which ignores it, so the
                    // previous list stays shown while an event is still logged.
                    filterStops(newText);

                    // Fire Analytics when searching
                    Bundle bundle = new Bundle();
                    bundle.putString("search_term", searchView.getQuery().toString());
                    bundle.putString("search_category", "Stops");
                    analytics.logEvent("search", bundle);
                } else {
                    adapter.setStops(nearbyResults);
                }
                return true;
            }
        });

        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchActive = false;
                // Returning false below lets the SearchView close normally after the full list is
                // back.
                adapter.setStops(nearbyResults);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nearbylist, container, false);

        this.recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview_nearbylist);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setHasFixedSize(true);
        // Adds a vertical divider between rows, which the favourites list does not have.
        this.recyclerView.addItemDecoration(
                new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        adapter = new NearbyStopAdapter();
        this.recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopRealm = Realm.getDefaultInstance();

        // The notEqualTo tests drop stops whose description exactly equals either label, ignoring
        // case, and stops whose lat or lng is exactly 0.00. filterStops repeats these conditions,
        // so changing one means changing both.
        nearbyResults = stopRealm.where(BusStop.class).isNotEmpty("busRouteList")
                .notEqualTo("description", "Express", Case.INSENSITIVE)
                .notEqualTo("description", "Non Stop", Case.INSENSITIVE)
                .notEqualTo("lat", 0.00)
                .notEqualTo("lng", 0.00)
                .findAllSortedAsync(sortFields, sortOrders);

        // searchActive stays set across onStop, so the current query is reapplied against the
        // freshly opened Realm. A blank query shows the full list, as typing it does.
        if (searchActive && org.apache.commons.lang3.StringUtils.isNotBlank(searchView.getQuery())) {
            filterStops(searchView.getQuery().toString());
        } else if (adapter != null) {
            adapter.setStops(nearbyResults);
        }

        nearbyResults.addChangeListener(changeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detached and nulled before close so nothing reads results from a closed Realm; onStart
        // rebuilds them.
        nearbyResults.removeChangeListener(changeListener);
        nearbyResults = null;
        searchResults = null;
        stopRealm.close();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Queries stopRealm afresh rather than narrowing nearbyResults, and does nothing for blank
     * text. The group keeps the three contains tests as one OR clause that is ANDed with the
     * exclusion filters. So a stop whose code contains "12" but whose lat is 0.00 is still left
     * out.
     */
    private void filterStops(String query) {
        if (org.apache.commons.lang3.StringUtils.isNotBlank(query)) {
            searchResults = stopRealm.where(BusStop.class)
                    .isNotEmpty("busRouteList")
                    .notEqualTo("description", "Express", Case.INSENSITIVE)
                    .notEqualTo("description", "Non Stop", Case.INSENSITIVE)
                    .notEqualTo("lat", 0.00)
                    .notEqualTo("lng", 0.00)
                    .beginGroup()
                    .contains("description", query, Case.INSENSITIVE)
                    .or().contains("road", query, Case.INSENSITIVE)
                    .or().contains("stopCode", query, Case.INSENSITIVE)
                    .endGroup()
                    .findAllSorted(sortFields, sortOrders);

            // Results are synchronous and follow the same sort as the full list, and the view
            // jumps back to the top for each new query.
            adapter.setStops(searchResults);
            recyclerView.scrollToPosition(0);
        }
    }

}
