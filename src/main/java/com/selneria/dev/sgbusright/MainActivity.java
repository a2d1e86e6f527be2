package com.selneria.dev.sgbusright;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.util.LocationManager;

import io.realm.Realm;

/**
 * The launcher screen: one tab each for favourites, nearby stops and bus services, and a menu to
 * alerts, settings and about. While it is shown, location updates give every stop and favourite
 * its distance from the user, which the nearby and favourite lists sort by.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Receives the positions LocationManager broadcasts, registered from onStart to onStop.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDistances(intent.getDoubleExtra("KEY_LOCATION_LATITUDE", 0),
                    intent.getDoubleExtra("KEY_LOCATION_LONGITUDE", 0));
        }
    };

    /**
     * Writes the distance in km from the given position to every stop (default Realm) and every
     * favourite, from its stop's coordinates (user Realm), each in one async transaction.
     */
    private void updateDistances(final double latitude, final double longitude) {
        Realm stopRealm = Realm.getDefaultInstance();
        try {
            stopRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (BusStop stop : realm.where(BusStop.class).findAll()) {
                        stop.setDistance(BusUtils.distanceKm(latitude, longitude,
                                stop.getLatitude(), stop.getLongitude()));
                    }
                }
            });
        } finally {
            stopRealm.close();
        }

        Realm favRealm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            favRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The stops live in the default Realm, so it is opened for the lookups.
                    Realm defaultRealm = Realm.getDefaultInstance();
                    try {
                        for (Favourite favourite : realm.where(Favourite.class).findAll()) {
                            BusStop stop = BusUtils.findBusStop(defaultRealm, favourite.getStopCode());
                            favourite.setDistance(BusUtils.distanceKm(latitude, longitude,
                                    stop.getLatitude(), stop.getLongitude()));
                        }
                    } finally {
                        defaultRealm.close();
                    }
                }
            });
        } finally {
            favRealm.close();
        }
    }

    /**
     * Asks for the location permission unless fine or coarse is already granted; LocationManager
     * needs either one.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
        }
    }

    private void setupPager(ViewPager viewPager) {
        BusRouteActivity.RouteFragmentAdapter adapter =
                new BusRouteActivity.RouteFragmentAdapter(getSupportFragmentManager());
        adapter.addFragment(new FavouriteListFragment(), getString(R.string.tab_favourites));
        adapter.addFragment(new NearbyListFragment(), getString(R.string.tab_nearby));
        adapter.addFragment(new BusListFragment(), getString(R.string.tab_bus_services));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Runs after setupPager so the tabs take their titles from the attached adapter.
        tabLayout.setupWithViewPager(viewPager);

        requestLocationPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter("IntentFilterLocationUpdate"));
        LocationManager.getInstance().connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManager.getInstance().resumeLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationManager.getInstance().stopLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationManager.getInstance().disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    /**
     * The menu also holds the search action whose SearchView the shown tab's fragment takes over.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.action_alerts:
                startActivity(new Intent(this, AlertListActivity.class));
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }
}
