/*
 * Shows the user's saved favourites as a list that can be searched, with a long-press menu to
 * rename or delete an entry. Each onStart opens two Realms: the default one for bus stops and the
 * user Realm for favourites. It also starts an async sorted favourites query, whose change
 * listener refreshes the adapter and the empty cover; onStop undoes all of this. Typing a query
 * narrows the list by favourite fields or by matching stops, and clearing or closing the search
 * shows the full list again. Rename and delete run through a FavouriteManager, whose callbacks
 * report the outcome as toasts or an undo snackbar.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.FavouriteAdapter;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.util.FavouriteManager;
import com.selneria.dev.sgbusright.view.ContextMenuRecyclerView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class FavouriteListFragment extends Fragment {
    private Realm stopRealm;
    private Realm favRealm;

    private RealmResults<Favourite> favResults;
    private RealmResults<Favourite> searchResults;

    /**
     * Paired by index with sortOrders: sort by distance ascending, and break ties by title
     * ascending. Both the full list and search results use this order.
     */
    private static final String[] sortFields = new String[] {"distance", "title"};

    private static final Sort[] sortOrders = new Sort[] {Sort.ASCENDING, Sort.ASCENDING};

    private RealmChangeListener<RealmResults<Favourite>> favChangeListener;

    private View emptyCover;
    private ContextMenuRecyclerView favRecyclerView;
    private CoordinatorLayout coordinatorLayout;
    private FavouriteAdapter favAdapter;
    private SearchView searchView;
    private FirebaseAnalytics analytics;
    private FavouriteManager favManager;

    /**
     * Set on every query change, even an empty one, and cleared only by the close listener. It is
     * not reset in onStop, so onStart can reapply the query still in the search view.
     */
    private boolean searchActive = false;

    /**
     * Needs an attached activity, which is why onCreate calls it. All rename and delete feedback
     * is shown through these listener callbacks rather than through return values.
     */
    private void setupFavManager() {
        favManager = new FavouriteManager(getActivity());
        favManager.setRenameListener(new FavouriteManager.RenameListener() {
            @Override
            public void onRenameSuccess(final String favId, final String oldTitle, String newTitle) {
                // The snackbar hangs off the activity's coordinator layout rather than this
                // fragment's view. The undo renames the favourite back to its old title.
                Snackbar.make(coordinatorLayout, R.string.snack_msg_fav_renamed, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snack_btn_undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Undo is another full rename back to oldTitle, so it can fail
                                // like any rename; the boolean result picks which toast to show.
                                if (favManager.renameFavourite(favId, oldTitle)) {
                                    BusUtils.showShortToast(getActivity(), R.string.msg_fav_rename_undo_success);
                                } else {
                                    BusUtils.showLongToast(getActivity(), R.string.msg_err_fav_rename_undo_fail);
                                }
                            }
                        }).show();
            }

            @Override
            public void onRenameFailure(String name) {
                BusUtils.showLongToast(getActivity(), R.string.msg_err_fav_rename_fail);
            }
        });
        favManager.setDeleteListener(new FavouriteManager.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                BusUtils.showShortToast(getActivity(), R.string.msg_fav_delete_success);
            }

            @Override
            public void onDeleteFailure() {
                BusUtils.showLongToast(getActivity(), R.string.msg_err_fav_delete_fail);
            }

            @Override
            public void onDeleteCancelled() {
                BusUtils.showLongToast(getActivity(), R.string.msg_fav_delete_cancel);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Used only to log search events from the query listener.
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // While a search is shown, the adapter holds searchResults, which are drawn from favResults.
        // A change to favResults therefore refreshes the empty cover and whichever list is shown.
        favChangeListener = new RealmChangeListener<RealmResults<Favourite>>() {
            @Override
            public void onChange(RealmResults<Favourite> favourites) {
                // The favourites query is async, so the listener can fire before data is ready;
                // nothing is redrawn until the results are loaded.
                if (favourites.isLoaded()) {
                    updateEmptyCover();
                    // The listener is only registered in onStart, which runs after onCreateView
                    // has created favAdapter.
                    favAdapter.notifyDataSetChanged();
                }
            }
        };

        setupFavManager();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = new MenuInflater(getActivity());
        menu.setHeaderTitle(R.string.menu_title_favourite);
        inflater.inflate(R.menu.context_menu_fav_detail, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuRecyclerView.ItemContextMenuInfo info = (ContextMenuRecyclerView.ItemContextMenuInfo) item.getMenuInfo();
        // The position indexes the adapter's current list, which is searchResults while a search
        // is shown, not necessarily favResults.
        Favourite fav = favAdapter.getFavouriteAt(info.position);
        boolean handled = true;
        String favId = fav.getFavId();

        // The favId is what favManager receives for both rename and delete. Any other item falls
        // through to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.action_rename_fav:
                favManager.showRenameDialog(favId);
                break;
            case R.id.action_delete_fav:
                favManager.showDeleteConfirmation(favId);
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects the menu to already contain the action_search item; its action view becomes the
        // SearchView used by onStart to reapply a query.
        this.searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchActive = true;
                // A query of only spaces passes this check, but filterFavourites ignores blank
                // text, so the previous list stays shown while the event is still logged.
                if (newText.length() > 0) {
                    filterFavourites(newText);

                    // Fire Analytics when searching
                    Bundle bundle = new Bundle();
                    bundle.putString("search_term", searchView.getQuery().toString());
                    bundle.putString("search_category", "Favourites");
                    analytics.logEvent("search", bundle);
                } else {
                    // Clearing the text shows the full list without resetting searchActive.
                    favAdapter.setFavourites(favResults);
                }
                return true;
            }
        });

        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchActive = false;
                favAdapter.setFavourites(favResults);
                // Returning false lets the SearchView carry out its own close behaviour after the
                // full list is restored.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fav_list, container, false);

        // Found in the activity's layout, not this fragment's, and used only as the anchor for the
        // rename undo snackbar.
        this.coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.layout_main);

        this.emptyCover = v.findViewById(R.id.favourite_empty_cover);
        this.favRecyclerView = (ContextMenuRecyclerView) v.findViewById(R.id.recyclerview_favlist);
        this.favRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.favRecyclerView.setHasFixedSize(true);
        // Long-pressing a row raises onCreateContextMenu, and ContextMenuRecyclerView supplies the
        // ItemContextMenuInfo whose position onContextItemSelected reads.
        this.registerForContextMenu(favRecyclerView);

        // specify an adapter
        favAdapter = new FavouriteAdapter();
        this.favRecyclerView.setAdapter(favAdapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // BusStop data lives in the default Realm and Favourite data in the user Realm;
        // filterFavourites queries both, so both stay open until onStop.
        stopRealm = Realm.getDefaultInstance();
        favRealm = Realm.getInstance(RealmConfig.getUserRealm());

        // Async, so favResults may still be unloaded when updateEmptyCover runs below; the cover
        // stays hidden until the change listener runs it again.
        favResults = favRealm.where(Favourite.class).findAllSortedAsync(sortFields, sortOrders);

        // searchActive only becomes true inside the search view's listener, so searchView is
        // already set whenever this branch runs. A blank query shows the full list, as typing it does.
        if (searchActive && org.apache.commons.lang3.StringUtils.isNotBlank(searchView.getQuery())) {
            filterFavourites(searchView.getQuery().toString());
        } else {
            favAdapter.setFavourites(favResults);
        }

        // Added after the adapter has its list, so any change notification redraws whichever list
        // is currently set.
        favResults.addChangeListener(favChangeListener);
        updateEmptyCover();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed and the results are dropped before the Realms close, so no
        // callback or query touches a closed Realm. onStart rebuilds all of them.
        favResults.removeChangeListener(favChangeListener);
        favResults = null;
        searchResults = null;
        favRealm.close();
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
        // Lets the manager stop any rename or delete work still pending once the fragment is
        // finished.
        favManager.cancelPendingTasks();
    }

    /**
     * Matches favourites whose title, stop code or a service number in favItemList contains the
     * query, ignoring case. It also matches any favourite whose stop's description or road
     * contains the query. Blank text does nothing. For example, "orchard" finds favourites titled
     * with it, and every BusStop whose road contains "Orchard" adds an OR test on that stop's
     * code.
     */
    private void filterFavourites(final String query) {
        if (org.apache.commons.lang3.StringUtils.isNotBlank(query)) {
            // Starting from favResults keeps the search inside the user's favourites.
            RealmQuery<Favourite> fQuery = favResults.where()
                    .contains("title", query, Case.INSENSITIVE)
                    .or().contains("stopCode", query, Case.INSENSITIVE)
                    .or().contains("favItemList.serviceNo", query, Case.INSENSITIVE);

            RealmResults<BusStop> busStops =
                    stopRealm.where(BusStop.class)
                            .contains("description", query, Case.INSENSITIVE)
                            .or().contains("road", query, Case.INSENSITIVE)
                            .findAll();

            // also match favourites whose stop matches by description or road
            for (BusStop b : busStops) {
                // Each matching stop adds another OR clause, so a broad query that matches many
                // stops builds a long query.
                fQuery.or().contains("stopCode", b.getStopCode(), Case.INSENSITIVE);
            }

            // Runs synchronously, unlike the main list, so the results are ready for the adapter
            // at once.
            searchResults = fQuery.findAllSorted(sortFields, sortOrders);
            favAdapter.setFavourites(searchResults);
            // Scrolls back to the top so the best match under the shared sort is visible after
            // each keystroke.
            favRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Reflects only favResults: the cover appears when the user has no favourites at all, never
     * for a search that matches nothing. It is hidden while results are null or still loading.
     */
    private void updateEmptyCover() {
        if(favResults != null && favResults.isLoaded()) {
            if(favResults.size() == 0) {
                emptyCover.setVisibility(View.VISIBLE);
            } else {
                emptyCover.setVisibility(View.GONE);
            }
        } else {
            emptyCover.setVisibility(View.GONE);
        }
    }

}
