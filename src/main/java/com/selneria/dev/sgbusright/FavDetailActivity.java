/*
 * Shows one saved favourite, chosen by the favourite id in the launch intent, with a collapsing
 * app bar holding a map, a detail fragment and a banner ad. It holds two Realms: the user Realm
 * for the favourite and the default Realm for bus stop data. An asynchronous favourite query
 * drives a change listener. The first valid notification fills the headers, places the marker and
 * logs a view; later changes, such as a rename, only refresh the title. The menu renames or
 * deletes the favourite or opens its bus stop, and FavouriteManager listeners report the results.
 */
package com.selneria.dev.sgbusright;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.util.FavouriteManager;
import com.selneria.dev.sgbusright.view.HeaderView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.List;

public class FavDetailActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, OnMapReadyCallback {

    /**
     * headerShown limits setVisibility to real changes. infoLoaded marks that the first full
     * header fill, marker and analytics event are done, so later favourite changes only update the
     * title.
     */
    private boolean headerShown = false, infoLoaded = false;
    private AppBarLayout appBar;
    private CoordinatorLayout coordinatorLayout;
    private HeaderView toolbarHeader, floatHeader;
    private RealmChangeListener<Favourite> favListener;
    /**
     * realm reads bus stops from the default configuration, and favRealm is the user Realm that
     * holds favourites. Both are opened in onCreate and closed in onDestroy.
     */
    private Realm realm, favRealm;
    private Favourite fav;
    private String favId;
    private FavouriteManager favManager;
    private FirebaseAnalytics analytics;
    private GoogleMap map;
    private boolean mapLoaded = false;
    private Marker marker;
    private AdView adView;

    /**
     * A collapse fraction below 1.0, e.g. 0.4, hides the toolbar header, and only 1.0 shows it. A
     * layout without that view is skipped.
     */
    private void updateHeaderVisibility(float percentage) {
        if (toolbarHeader != null) {
            // If the toolbar header is scrolled out of view,
            // move the header to the toolbar
            if (percentage < 1.0f) {
                if (headerShown) {
                    toolbarHeader.setVisibility(View.INVISIBLE);
                    headerShown = false;
                }
            } else {
                if (!headerShown) {
                    toolbarHeader.setVisibility(View.VISIBLE);
                    headerShown = true;
                }
            }
        }
    }

    private void readFavId(Bundle args) {
        favId = args.getString("KEY_FAVID");
    }

    /**
     * Only the first call adds a marker and centres the camera on it; later calls are ignored, so
     * the marker stays where the first loaded stop put it.
     */
    private void addMarker(final LatLng location, final String code) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(location).title(code).alpha(.9f));
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    /**
     * Used for favourite changes after the first load, when only the title is passed on to both
     * headers.
     */
    private void setHeaderTitle(String title){
        if (toolbarHeader != null){
            toolbarHeader.setTitle(title);
        }
        if (floatHeader != null){
            floatHeader.setTitle(title);
        }
    }

    private void setHeaderText(String title, String busStop){
        if (toolbarHeader != null){
            toolbarHeader.setTitles(title, busStop);
        }
        if (floatHeader != null){
            floatHeader.setTitles(title, busStop);
        }
    }

    /**
     * Logs a "view_fav" event with the title, the stop code, and the keys that
     * BusUtils.toServiceKeys gives for the services, joined with ", ".
     */
    private void logFavView(String favName, String stopCode, List<FavouriteService> services){
        Bundle b = new Bundle();
        b.putString("fav_title", favName);
        b.putString("bus_stop", stopCode);
        b.putString("bus_list",
                StringUtils.join(BusUtils.toServiceKeys(services), ", "));
        analytics.logEvent("view_fav", b);
    }

    /**
     * Does nothing until onMapReady sets map. Without fine or coarse location permission it only
     * logs a warning and leaves the layer unchanged.
     */
    @SuppressWarnings({"MissingPermission"})
    private void updateMyLocation(boolean enabled){
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED){
                Log.w("SGBusRight", "WARNING: Location permission is not enabled.");
            }
            else{
                map.setMyLocationEnabled(enabled);
            }
        }
    }

    /**
     * Rename and delete results come back through these listeners. A rename updates the action bar
     * title and offers an undo in a snackbar, and a successful delete closes the screen because
     * the favourite is gone.
     */
    private void setupFavManager() {
        favManager = new FavouriteManager(this);
        favManager.setRenameListener(new FavouriteManager.RenameListener() {

            @Override
            public void onRenameFailure(String msg) {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_err_fav_rename_fail);
            }

            @Override
            public void onRenameSuccess(final String id, final String oldName, final String newName) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(newName);
                }
                Snackbar bar = Snackbar.make(coordinatorLayout, R.string.snack_msg_fav_renamed,
                        Snackbar.LENGTH_LONG);

                bar.setAction(R.string.snack_btn_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo renames back to oldName and picks its toast from the returned
                        // boolean.
                        if (favManager.renameFavourite(id, oldName)) {
                            BusUtils.showShortToast(getApplicationContext(), R.string.msg_fav_rename_undo_success);
                        }
                        else {
                            BusUtils.showLongToast(getApplicationContext(), R.string.msg_err_fav_rename_undo_fail);
                        }
                    }
                });
                bar.show();
            }

        });

        favManager.setDeleteListener(new FavouriteManager.DeleteListener() {
            @Override
            public void onDeleteCancelled() {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_fav_delete_cancel);
            }

            @Override
            public void onDeleteFailure() {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_err_fav_delete_fail);
            }

            @Override
            public void onDeleteSuccess() {
                BusUtils.showShortToast(getApplicationContext(), R.string.msg_fav_delete_success);
                finish();
            }
        });
    }

    /**
     * Acts only once the map has loaded and the favourite is valid, so the later of the two
     * callbacks places the marker. The stop is looked up in the activity's default Realm, and the
     * lookup is skipped once that Realm is closed.
     */
    private synchronized void showBusStopMarker(){
        if (mapLoaded && isFavLoaded() && !realm.isClosed()){
            BusStop stop = BusUtils.findBusStop(realm, fav.getStopCode());
            addMarker(new LatLng(stop.getLatitude(), stop.getLongitude()), stop.getName());
        }
    }

    /**
     * The banner joins its container before loading. It turns visible when an ad loads and is
     * removed from layout on error.
     */
    private void setupAd() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adViewContainer);
        adView = new AdView(this, "YOUR_FB_PLACEMENT_ID_FAV_DETAIL", AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Ad ad, AdError error) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        adContainer.addView(adView);
        adView.loadAd();
    }

    // OnMapReadyCallback to get the map
    @Override
    @SuppressWarnings({"MissingPermission"})
    public void onMapReady(GoogleMap googleMap) {
        // Stored for updateMyLocation, addMarker and the callbacks below.
        map = googleMap;

        // Switch off map UI settings and layers
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setIndoorEnabled(false);
        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(false);
        // Enables the my-location layer right away, subject to permission; onOffsetChanged toggles
        // it afterwards.
        updateMyLocation(true);

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d("SGBusRight", "Map is loaded.");
                mapLoaded = true;
                showBusStopMarker();
            }
        });

        // Handle map clicks
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A Y of 0 is read as fully expanded, and a tap then opens the full map for this
                // favourite. Otherwise the tap only expands the bar with animation.
                if (appBar.getY() == 0.0f) {
                    // It is expanded, so execute the default action
                    //Start Map Activity
                    Intent intent = new Intent(getApplicationContext(), FavDetailMapsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK is needed because the start comes from the application context, not
                    // from this activity.
                    intent.putExtra("KEY_FAVID", favId);
                    getApplicationContext().startActivity(intent);
                } else { // Open the appbar otherwise
                    appBar.setExpanded(true, true);
                }
            }
        });
    }

    /**
     * The async query's object is invalid until the query completes, and also when no favourite
     * matches or the favourite has been deleted.
     */
    protected boolean isFavLoaded() {
        return fav != null && fav.isValid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_detail);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.bus_stop_map);
        // Setup map
        mapFragment.getMapAsync(this);
        // The map is still requested without Play Services; only its view is hidden.
        if (!BusUtils.isPlayServicesAvailable(FavDetailActivity.this)) {
            if (mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout_busroute_with_refresh_all);

        analytics = FirebaseAnalytics.getInstance(this);

        realm = Realm.getDefaultInstance();
        // Favourites live in a separate Realm configuration from bus stop data, so the favourite
        // query and the stop lookups use different instances.
        favRealm = Realm.getInstance(RealmConfig.getUserRealm());

        // This listener stays attached and runs on every change to the favourite. The first valid
        // notification sets the title plus a description such as "Opp Stn (#01012)", places the
        // marker and logs the view. Later notifications, e.g. after a rename, only reset the
        // title.
        favListener = new RealmChangeListener<Favourite>() {

            @Override
            public void onChange(Favourite newFav) {
                Log.d("BusRightTest", "FavDetailActivity Realm Fav onChange");
                if (newFav.isValid()) {
                    // The favourite is loaded, insert the info
                    String favName = newFav.getTitle();
                    String stopCode = newFav.getStopCode();
                    //Init temp Realm
                    Realm tempRealm = Realm.getDefaultInstance();
                    try {
                        if (!infoLoaded) {
                            BusStop busStop = BusUtils.findBusStop(tempRealm, stopCode);
                            String busStopInfo = busStop.getName();
                            setHeaderText(favName, busStopInfo + " (#" + stopCode + ")");
                            showBusStopMarker();
                            logFavView(favName, stopCode, newFav.getServices());
                            infoLoaded = true;
                        } else {
                            setHeaderTitle(favName);
                        }
                    }
                    finally{
                        tempRealm.close();
                    }
                }
            }
        };

        // favId must be set before the favourite query and the fragment arguments below use it.
        readFavId(getIntent().getExtras());
        setupFavManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_fav_detail);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // hide the given title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarHeader = (HeaderView) findViewById(R.id.toolbar_header_view);
        if (toolbarHeader != null) {
            toolbarHeader.applyEndStyle();
        }
        floatHeader = (HeaderView) findViewById(R.id.float_header_view);

        appBar = (AppBarLayout) findViewById(R.id.appbar_fav_detail);
        if (appBar != null) {
            appBar.addOnOffsetChangedListener(this);
        }

        // Returns at once; favListener fires when the user Realm query completes and again on each
        // later change to the favourite.
        fav = favRealm.where(Favourite.class).equalTo("favId", favId).findFirstAsync();
        fav.addChangeListener(this.favListener);

        // Runs only on a fresh start; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            FavDetailFragment fragment = new FavDetailFragment();
            Bundle fragArg = new Bundle();
            fragArg.putString("KEY_FAVID", favId);
            fragment.setArguments(fragArg);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.coordinator_layout_container, fragment)
                    .commit();
        }

        setupAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu item
        getMenuInflater().inflate(R.menu.menu_fav_detail, menu);

        return true;
    }

    @Override
    protected void onDestroy(){
        if (adView != null){
            adView.destroy();
        }
        super.onDestroy();
        // Cancels favManager's pending tasks and detaches the listener. It then closes favRealm,
        // which owns fav, and finally the default Realm.
        favManager.cancelPendingTasks();
        fav.removeChangeListener(favListener);
        favRealm.close();
        realm.close();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // i runs from 0 when expanded to minus the scroll range when collapsed; e.g. -200 over 400
        // gives 0.5, which hides the toolbar header.
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float percentage  = (float) Math.abs(i) / (float) totalScrollRange;
        updateHeaderVisibility(percentage);
        // The my-location layer is off only at full collapse and on at any other offset.
        if (Math.abs(i) == appBarLayout.getTotalScrollRange()) {
            // Collapsed
            updateMyLocation(false);
        } else {
            // Expanded
            updateMyLocation(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_rename_fav:
                // The rename dialog and the delete confirmation both report back through the
                // listeners set in setupFavManager.
                favManager.showRenameDialog(favId);
                break;
            case R.id.action_delete_fav:
                favManager.showDeleteConfirmation(favId);
                break;
            case R.id.action_goto_busstop:
                // Only a loaded favourite has a stop code to pass, so before the query finishes
                // this does nothing.
                if (fav != null && fav.isValid()) {
                    Intent intent = new Intent(this, BusStopDetailActivity.class);
                    intent.putExtra("KEY_STOPCODE", fav.getStopCode());
                    startActivity(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
