/*
 * Lists every bus service from the default Realm, sorted by service number. A SearchView in the
 * options menu filters the list case-insensitively on service number, operator, or the start or
 * end stop description. Each non-empty query text change is logged as a Firebase Analytics search
 * event. The searchActive flag, set by the search listeners and read by the change listener and
 * onStart, decides whether the adapter shows the full results or filteredResults. onStart reopens
 * the Realm, reloads and reapplies an active search; onStop drops both result sets and closes the
 * Realm.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.BusListAdapter;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

public class BusListFragment extends Fragment {
    /**
     * Services with equal serviceNoNum are ordered by their serviceNo text.
     */
    private static final String[] sortFields = new String[] { "serviceNoNum", "serviceNo" /* fallback for non-numbers */ };
    private static final Sort[] sortOrders = { Sort.ASCENDING, Sort.ASCENDING };

    private Realm realm;
    private RealmChangeListener<RealmResults<BusService>> changeListener;
    /**
     * Full sorted list from the async query; null after onStop.
     */
    private RealmResults<BusService> results;
    /**
     * Latest search result; null after onStop.
     */
    private RealmResults<BusService> filteredResults;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private BusListAdapter adapter;
    private FirebaseAnalytics analytics;
    /**
     * Set to true on any query text change, even to empty text, and back to false only when the
     * SearchView closes.
     */
    private boolean searchActive = false;

    /**
     * The query runs synchronously on the calling thread, so the results are loaded when they
     * reach the adapter.
     */
    private void filterBuses(String key) {
        // Keys that fail StringUtils.isNotBlank leave the current list unchanged.
        if (StringUtils.isNotBlank(key)) {
            // The four conditions are OR'd inside one group. The busStopStart and busStopEnd terms
            // follow links to the stop objects' descriptions.
            filteredResults =
                    realm.where(BusService.class)
                            .beginGroup()
                                .contains("serviceNo", key, Case.INSENSITIVE)
                                .or()
                                .contains("operator", key, Case.INSENSITIVE)
                                .or()
                                .contains("busStopStart.description", key, Case.INSENSITIVE)
                                .or()
                                .contains("busStopEnd.description", key, Case.INSENSITIVE)
                             .endGroup()
                            .findAllSorted(sortFields, sortOrders);

            adapter.setBuses(filteredResults);
            // Jumps to the top so the best-sorted match is in view after each new filter.
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        analytics = FirebaseAnalytics.getInstance(getActivity());
        changeListener = new RealmChangeListener<RealmResults<BusService>>() {
            @Override
            public void onChange(RealmResults<BusService> results) {
                // While searching, the adapter shows filteredResults, so a change to the full list
                // does not redraw it.
                if(results.isLoaded() && !searchActive)
                    adapter.notifyDataSetChanged();

                // Stop listening after the first change.
                BusListFragment.this.results.removeChangeListener(this);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The SearchView is the action view of the action_search menu item.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                searchActive = true;

                // A query of only spaces passes this check and is logged, but filterBuses ignores
                // blank keys, so the list stays as it was.
                if(s.length() > 0) {
                    filterBuses(s);

                    // One event is logged per text change, so typing "12" logs "1" and then "12".
                    Bundle seachEvent = new Bundle();
                    seachEvent.putString(FirebaseAnalytics.Param.SEARCH_TERM, s);
                    seachEvent.putString("search_category", "Routes");

                    analytics.logEvent(FirebaseAnalytics.Event.SEARCH, seachEvent);
                }
                else
                    adapter.setBuses(results);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false after restoring the full list lets the SearchView run its
                // default close behaviour.
                searchActive = false;
                adapter.setBuses(results);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_buslist, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_buslist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // The adapter starts empty; onStart gives it either the full or the filtered results.
        adapter = new BusListAdapter();
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        realm = Realm.getDefaultInstance();
        // Returns at once with unloaded results. changeListener refreshes the adapter once they
        // load.
        results = realm.where(BusService.class).findAllSortedAsync(sortFields, sortOrders);

        // The filtered results were dropped in onStop, so an active search is run again on the new
        // Realm. searchView is always set when searchActive is true, because only its listeners
        // set the flag. A blank query shows the full list, as typing it does.
        if(searchActive && StringUtils.isNotBlank(searchView.getQuery()))
            filterBuses(searchView.getQuery().toString());
        else
            adapter.setBuses(results);

        // The listener is attached after the adapter has been given its data.
        results.addChangeListener(changeListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is removed and both result fields are cleared before the Realm they came
        // from is closed.
        results.removeChangeListener(changeListener);
        results = null;
        filteredResults = null;
        realm.close();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
    }
}
