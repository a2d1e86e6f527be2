/*
 * Base activity for a map that shows the next bus of each tracked route around one selected stop.
 * Subclasses supply the items, the stop and how each item maps to a BusRoute. onCreate opens both
 * Realms, requests the map and, if validateArguments accepts the extras, calls setupData and
 * listens for changes on the default Realm. Each of those changes, and the map's first full load,
 * calls refreshMap, which draws only once the map has loaded and isDataReady is true. The reload
 * button fetches arrivals for getBusStopCode through a SpiceManager request, and
 * ArrivalUpdateCallback is handed the default Realm, whose changes trigger a redraw.
 */
package com.selneria.dev.sgbusright;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.NextBusRecord;
import com.selneria.dev.sgbusright.rest.network.BusArrivalRequestListener;
import com.selneria.dev.sgbusright.rest.network.BusArrivalSpiceRequest;
import com.selneria.dev.sgbusright.rest.service.RestService;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.octo.android.robospice.SpiceManager;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmModel;

import java.util.HashMap;

public abstract class BusArrivalMapActivity<DataItemModel extends RealmModel> extends AppCompatActivity
        implements OnMapReadyCallback {

    public Realm getDefaultRealm() {
        return defaultRealm;
    }

    public Realm getConfigRealm() {
        return configRealm;
    }

    protected abstract BusRoute findArrivalItem(Realm realm, DataItemModel item);
    protected abstract boolean validateArguments(Bundle extras);
    protected abstract void setupData();
    protected abstract RealmList<DataItemModel> getItems();
    protected abstract boolean isDataReady();
    protected abstract BusStop getSelectedStop();
    protected abstract String getBusStopCode();

    /**
     * Set in onMapReady; until the map has loaded, refreshMap draws nothing.
     */
    private GoogleMap googleMap;
    private IconGenerator iconGenerator;
    private FloatingActionButton reloadFab;
    private final SpiceManager spiceManager = new SpiceManager(RestService.class);

    /**
     * Bus markers keyed by service number. The stop's marker is kept separately in currentMarker.
     */
    private HashMap<String, Marker> markers;
    private Marker currentMarker;
    private int unknownLoadColor;
    private int seatsAvailableColor;
    private int standAvailableColor;
    private int standLimitedColor;

    /**
     * Given to ArrivalUpdateCallback as its arrival store, and also used to format the ETA marker
     * titles.
     */
    private BusArrivalTracker busLoadColors;
    /**
     * True between onStart and onStop; the callback shows toasts only while it is set.
     */
    private boolean started = false;
    private boolean mapLoaded = false;

    private RealmChangeListener<Realm> realmChangeListener;

    private Realm defaultRealm;
    private Realm configRealm;


    /**
     * Adds the stop marker and centres the camera only the first time. Later refreshes leave both
     * as they are.
     */
    private void showCurrentLocation(LatLng latLng, String name) {
        if (currentMarker == null) {
            currentMarker = googleMap.addMarker(
                new MarkerOptions()
                    .position(latLng)
                    .title(name)
                    .alpha(0.9F)
            );

            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    private void updateMarker(LatLng latLng, String key, String title, String load) {
         // The load code picks the icon colour, and any other code, including an empty one, gets
         // the unknown colour. A null load throws, as a switch on a String does.
         switch (load) {
            case "SEA":
                iconGenerator.setColor(this.seatsAvailableColor);
                break;
            case "SDA":
                iconGenerator.setColor(this.standAvailableColor);
                break;
            case "LSD":
                iconGenerator.setColor(this.standLimitedColor);
                break;
            default:
                iconGenerator.setColor(this.unknownLoadColor);
                break;
        }

        // A position of exactly 0,0 is treated as having no location, and the bus is drawn at the
        // selected stop instead.
        if (latLng.latitude == 0 && latLng.longitude == 0) {
            latLng = new LatLng(getSelectedStop().getLatitude(), getSelectedStop().getLongitude());
        }

        // An existing marker is moved, retitled, given a new icon, and its info window is shown. A
        // new marker is added without opening its window.
        if (markers.containsKey(key)) {
            Marker marker = markers.get(key);
            marker.setPosition(latLng);
            marker.setTitle(title);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(key)));
            marker.showInfoWindow();
            markers.put(key, marker);
        }
        else {
            MarkerOptions opt = new MarkerOptions()
                    .position(latLng)
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(key)))
                    .alpha(0.9F);

            Marker marker = googleMap.addMarker(opt);
            markers.put(key, marker);
        }
    }

    private void removeMarker(String key) {
        // The null check covers calls made after onDestroy has set markers to null.
        if (markers != null && markers.containsKey(key)) {
            markers.get(key).remove();
            markers.remove(key);
        }
    }

    /**
     * Called both from the map-loaded callback and from the Realm listener. It draws nothing until
     * the map has loaded and the subclass reports its data ready.
     */
    private synchronized void refreshMap() {
        if (mapLoaded && isDataReady()) {
            showCurrentLocation(
                new LatLng(getSelectedStop().getLatitude(), getSelectedStop().getLongitude()),
                getSelectedStop().getName());

            updateAllMarkers();
        }
    }

    private void updateAllMarkers() {
        // An item gets a marker only when the route is "In Operation" and its first next bus has a
        // non-negative minute count. Otherwise any old marker for that service is removed.
        for (DataItemModel item : getItems()) {
            BusRoute arrivalAsUserTarget = findArrivalItem(getDefaultRealm(), item);

            if (arrivalAsUserTarget.getArrival() != null
                    && "In Operation".equals(arrivalAsUserTarget.getArrival().getStatus())
                    && arrivalAsUserTarget.getArrival().getNextBus1().getMinutes() >= 0) {
                NextBusRecord nextBusRec = arrivalAsUserTarget.getArrival().getNextBus1();

                updateMarker(
                    new LatLng(nextBusRec.getLatitude(), nextBusRec.getLongitude()),
                    arrivalAsUserTarget.getService().getBus().getServiceNo(),
                    busLoadColors.formatEta(nextBusRec.getMinutes()),
                    nextBusRec.getLoad());
            }
            else {
                removeMarker(arrivalAsUserTarget.getService().getBus().getServiceNo());
            }
        }

        // Fits the camera to the stop and all bus markers with 150 pixels of padding. refreshMap
        // sets currentMarker before this runs.
        if (markers.size() > 0) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            bounds.include(currentMarker.getPosition());

            for (Marker m : markers.values())
                bounds.include(m.getPosition());

            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.setIndoorEnabled(false);
        this.googleMap.setTrafficEnabled(false);
        this.googleMap.setBuildingsEnabled(true);

        // Without either location permission, the map works but the my-location layer stays off.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.w("SGBusRight", "WARNING: Location permission is not enabled.");
        }
        else {
            this.googleMap.setMyLocationEnabled(true);
        }

        // mapLoaded becomes true only here, and the first refresh runs at once, in case the data
        // was ready earlier.
        this.googleMap.setOnMapLoadedCallback(
            new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    Log.d("SGBusRight", "Map has been loaded.");
                    mapLoaded = true;
                    refreshMap();
                }
            }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_arrival_maps);

        MapFragment mapFragment =
                (MapFragment) getFragmentManager().findFragmentById(R.id.large_maps);
        // The map arrives later, through onMapReady.
        mapFragment.getMapAsync(this);
        iconGenerator = new IconGenerator(this);
        iconGenerator.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Inverse);

        unknownLoadColor = ResourcesCompat.getColor(getResources(), R.color.marker_bus_load_unknown, null);
        seatsAvailableColor = ResourcesCompat.getColor(getResources(), R.color.marker_bus_load_seats_available, null);
        standAvailableColor = ResourcesCompat.getColor(getResources(), R.color.marker_bus_load_stand_available, null);
        standLimitedColor = ResourcesCompat.getColor(getResources(), R.color.marker_bus_load_stand_limited, null);

        markers = new HashMap<>();
        busLoadColors = new BusArrivalTracker(getApplicationContext());

        defaultRealm = Realm.getDefaultInstance();
        configRealm = Realm.getInstance(RealmConfig.getUserRealm());

        realmChangeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm o) {
                refreshMap();
            }
        };

        reloadFab = (FloatingActionButton) findViewById(R.id.fab_reload_all);
        reloadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spiceManager.execute(
                    new BusArrivalSpiceRequest(getBusStopCode()),
                    new ArrivalUpdateCallback());
            }
        });

        // Invalid extras finish the activity without calling setupData or adding the listener.
        if (validateArguments(getIntent().getExtras())) {
            setupData();
            getDefaultRealm().addChangeListener(realmChangeListener);
        }
        else
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        markers.clear();
        markers = null;
        mapLoaded = false;
        // The listener is removed before the Realms are closed.
        getDefaultRealm().removeChangeListener(realmChangeListener);
        getConfigRealm().close();
        getDefaultRealm().close();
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
        // The SpiceManager runs from onStart to onStop, the same span in which started is true.
        spiceManager.start(this);
        started = true;
    }

    @Override
    public void onStop() {
        // Stopped only if spiceManager.isStarted() is true.
        if (spiceManager.isStarted())
            spiceManager.shouldStop();

        super.onStop();
        started = false;
    }

    /**
     * Handles arrival responses using defaultRealm and the shared tracker. It reports no service
     * filter and an empty service number.
     */
    private final class ArrivalUpdateCallback extends BusArrivalRequestListener {

        @Override
        protected Realm getRealm() {
            return defaultRealm;
        }

        /**
         * Per-route updates need nothing here. The map redraws through realmChangeListener.
         */
        @Override
        protected void notifyRouteUpdated(String routeId) {
            // do nothing
        }

        @Override
        protected BusArrivalTracker getArrivalStore() {
            return busLoadColors;
        }

        @Override
        protected void onError(String msg) {
            // Toasts only while the activity is started, since a response can arrive after onStop.
            if (started)
                BusUtils.showLongToast(BusArrivalMapActivity.this, "Error: " + msg);
        }

        @Override
        protected boolean hasServiceFilter() { return false; }

        @Override
        protected String getServiceNo() {
            return "";
        }

        @Override
        protected void onSaveComplete() {
            if (started)
                BusUtils.showShortToast(BusArrivalMapActivity.this, R.string.msg_maps_arrival_update_success);
        }
    }
}
