/*
 * Shows one bus stop, chosen by the stop code in the launch intent, with a collapsing app bar that
 * holds a map, a detail fragment below it and a banner ad. An asynchronous Realm query loads the
 * stop. Its one-shot change listener fills both headers, logs an analytics event and tries to
 * place the map marker. The map's loaded callback also tries to place the marker, so it appears
 * once both the map and the stop are ready. App bar scrolling switches the toolbar header and the
 * my-location layer, and the options menu starts favourite creation. A created favourite is opened
 * at once, or on the next onResume if the activity is paused.
 */
package com.selneria.dev.sgbusright;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selneria.dev.sgbusright.data.model.BusStop;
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

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class BusStopDetailActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, OnMapReadyCallback {

    /**
     * Tracks whether toolbarHeader is visible, so updateHeaderVisibility calls setVisibility only
     * when the state actually flips.
     */
    private boolean headerShown = false;
    private AppBarLayout appBar;
    private HeaderView toolbarHeader, floatHeader;
    private Realm realm;
    private RealmChangeListener<BusStop> stopListener;
    private BusStop busStop;
    private String stopCode;
    /**
     * Starts true, so a favourite created before the first onResume is deferred rather than
     * opened. onPause and onResume keep it in step with the lifecycle.
     */
    private boolean paused = true;
    /**
     * Id of a favourite whose creation finished while paused; onResume opens it and clears it. A
     * second success while still paused overwrites the first.
     */
    private String pendingFavId;
    private FirebaseAnalytics analytics;
    private GoogleMap map;
    /**
     * Set by the map's loaded callback; showBusStopMarker needs it together with a valid busStop.
     */
    private boolean mapLoaded = false;
    /**
     * Null until the first marker is added; addMarker uses it to add at most one marker.
     */
    private Marker marker;
    private AdView adView;
    private FavouriteManager favManager;

    /**
     * Takes the collapse fraction from onOffsetChanged, where 1.0 means fully collapsed. Anything
     * below that hides the toolbar header, e.g. 0.5 for an offset of -150 over a 300 pixel range;
     * only full collapse shows it.
     */
    private void updateHeaderVisibility(float percentage) {
        // If the toolbar header is scrolled out of view,
        // move the header to the toolbar
        if (percentage < 1.0f) {
            if (headerShown) {
                toolbarHeader.setVisibility(View.INVISIBLE);
                headerShown = false;
            }
        }
        else {
            if (!headerShown) {
                toolbarHeader.setVisibility(View.VISIBLE);
                headerShown = true;
            }
        }
    }

    /**
     * Needs a non-null bundle; a missing key leaves stopCode null.
     */
    private void readStopCode(Bundle args) {
        stopCode = args.getString("KEY_STOPCODE");
    }

    /**
     * Adds the marker only on the first call and centres the camera on it without changing zoom;
     * later calls do nothing, so the marker never moves. The code parameter becomes the marker
     * title, and the caller passes the stop name.
     */
    private void addMarker(final LatLng location, final String code) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(location).title(code).alpha(.9f));
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    /**
     * The intent is built with the application context but started from this activity, so it needs
     * no new-task flag.
     */
    private void openFavDetail(String favId) {
        Intent intent = new Intent(this.getApplicationContext(), FavDetailActivity.class);
        intent.putExtra("KEY_FAVID", favId);
        startActivity(intent);
    }

    /**
     * Either header view may be absent from the layout, so each is null-checked; both receive the
     * same title and description.
     */
    private void setHeaderText(String title, String desc){
        if (toolbarHeader != null){
            toolbarHeader.setTitles(title, desc);
        }
        if (floatHeader != null){
            floatHeader.setTitles(title, desc);
        }
    }

    /**
     * Records a "view_busstop" analytics event with the stop code under "bus_stop". The stop
     * listener calls it, so it runs at most once per activity instance.
     */
    private void logBusStopView(String stopCode){
        Bundle b = new Bundle();
        b.putString("bus_stop", stopCode);
        analytics.logEvent("view_busstop", b);
    }

    /**
     * Does nothing until onMapReady has set map. The my-location layer needs fine or coarse
     * location permission; with neither, a warning is logged and the layer keeps its current
     * state.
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
     * All three callbacks show toasts through the application context. On success the new
     * favourite opens at once if the activity is resumed; otherwise its id waits in pendingFavId
     * for onResume, so no activity is started from the background.
     */
    private void setupFavManager() {
        favManager = new FavouriteManager(this);
        favManager.setCreateListener(new FavouriteManager.CreateListener() {

            @Override
            public void onCreateFailure() {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_err_fav_create_fail);
            }

            @Override
            public void onCreateSuccess(String favId) {
                if (paused) {
                    pendingFavId = favId;
                } else {
                    openFavDetail(favId);
                }
                BusUtils.showShortToast(getApplicationContext(), R.string.msg_fav_create_success);
            }

            @Override
            public void onCreateCancelled() {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_fav_create_cancel);
            }

        });
    }

    /**
     * The dialog gets the stop code through its arguments. Confirming passes the chosen services
     * to favManager, whose result arrives at the create listener set in setupFavManager;
     * cancelling does nothing.
     */
    private void showFavCreateDialog() {
        FavCreateDialogFragment selectionDialogFragment = new FavCreateDialogFragment();

        selectionDialogFragment.setListener(new FavCreateDialogFragment.OnFavCreateListener() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String[] selectedServices) {
                favManager.createFavourite(stopCode, selectedServices);
            }

        });

        Bundle argBundle = new Bundle();
        argBundle.putString("KEY_STOPCODE", stopCode);
        selectionDialogFragment.setArguments(argBundle);
        selectionDialogFragment.show(getSupportFragmentManager(), "FavCreateSelectionDialogFragment");
    }

    /**
     * Called from both the map-loaded callback and the stop listener, and acts only once both have
     * happened, so the later of the two places the marker. It is synchronized on the activity, so
     * the check and addMarker run as one step.
     */
    private synchronized void showBusStopMarker() {
        if (mapLoaded && isBusStopLoaded()) {
            addMarker(new LatLng(busStop.getLatitude(), busStop.getLongitude()), busStop.getName());
        }
    }

    /**
     * The banner is added to its container before loading. It becomes visible when an ad loads and
     * is removed from layout on error.
     */
    private void setupAd() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adViewContainer);
        adView = new AdView(this, "YOUR_FB_PLACEMENT_ID_BUS_STOP_DETAIL", AdSize.BANNER_HEIGHT_50);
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
        // Stored for updateMyLocation and addMarker, which both need the map.
        map = googleMap;

        // Switch off map UI settings and layers
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setIndoorEnabled(false);
        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(false);
        // Turns the my-location layer on right away, subject to permission; onOffsetChanged
        // switches it with the app bar after that.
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
                // A Y of 0 is read as a fully expanded app bar, and a tap then opens the full map
                // screen for this stop. Otherwise the tap only expands the bar with animation.
                if (appBar.getY() == 0.0f) {
                    // It is expanded, so execute the default action
                    //Start Map Activity
                    Intent intent = new Intent(getApplicationContext(), BusStopDetailMapsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context rather than from this activity.
                    intent.putExtra("KEY_STOPCODE", stopCode);
                    getApplicationContext().startActivity(intent);
                } else { // Open the appbar otherwise
                    appBar.setExpanded(true, true);
                }
            }
        });
    }

    /**
     * The object from findFirstAsync stays invalid until the query completes, and stays invalid if
     * no stop matches, so both null and validity are checked.
     */
    protected boolean isBusStopLoaded() {
        return busStop != null && busStop.isValid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stop_detail);

        // stopCode must be read first, because the stop query, the favourite dialog and the detail
        // fragment all use it.
        readStopCode(getIntent().getExtras());

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.bus_stop_map);
        // Setup map
        mapFragment.getMapAsync(this);
        // getMapAsync is still requested when Play Services are unavailable; only the map view is
        // hidden.
        if (!BusUtils.isPlayServicesAvailable(BusStopDetailActivity.this)) {
            if (mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }
        }

        analytics = FirebaseAnalytics.getInstance(this);

        realm = Realm.getDefaultInstance();

        // Reacts to the asynchronous query finishing. A valid stop sets the headers, e.g. title
        // "Opp Stn" and description "Opp Stn (#01012)", then tries the marker and logs the view.
        // The listener then removes itself, so it runs only once.
        stopListener = new RealmChangeListener<BusStop>() {
            @Override
            public void onChange(BusStop newBusStop) {
                if (newBusStop.isValid()){
                    setHeaderText(newBusStop.getName(), newBusStop.getName() + " (#" + newBusStop.getStopCode() + ")");
                    //Update Map
                    showBusStopMarker();
                    logBusStopView(newBusStop.getStopCode());
                }
                busStop.removeChangeListener(this);

            }
        };

        // Returns an object at once; it becomes valid when the background query completes, and
        // that completion triggers stopListener.
        busStop = realm.where(BusStop.class).equalTo("stopCode", stopCode).findFirstAsync();
        busStop.addChangeListener(stopListener);
        setupFavManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_bus_stop_detail);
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

        appBar = (AppBarLayout) findViewById(R.id.appbar_bus_stop_detail);
        if (appBar != null) {
            appBar.addOnOffsetChangedListener(this);
        }

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // Create the detail fragment.
            BusStopDetailFragment fragment = new BusStopDetailFragment();
            Bundle fragArg = new Bundle();
            fragArg.putString("KEY_STOPCODE", stopCode);
            fragment.setArguments(fragArg);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.coordinator_layout_container, fragment)
                    .commit();
        }

        setupAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bus_stop_detail, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        if (adView != null){
            adView.destroy();
        }
        super.onDestroy();
        // Detaches the stop listener and cancels favManager's pending tasks. The Realm is closed
        // last because busStop belongs to it.
        busStop.removeChangeListener(stopListener);
        favManager.cancelPendingTasks();
        realm.close();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // i is the app bar's offset: 0 when expanded, down to minus the scroll range when
        // collapsed. Its absolute value over the range is therefore the collapse fraction.
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float percentage  = (float) Math.abs(i) / (float) totalScrollRange;
        updateHeaderVisibility(percentage);
        // The my-location layer is off only at full collapse and back on at any other offset.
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

        // Home finishes this activity instead of navigating to a parent. Handled items return
        // true; the rest go to the superclass.
        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_new_fav:
                showFavCreateDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Opens a favourite that was created while paused, then clears the id so it opens only
        // once.
        if (pendingFavId != null) {
            openFavDetail(pendingFavId);
            pendingFavId = null;
        }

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
