/*
 * Robolectric tests of DataInitializer and of the LocationManager singleton. The data tests set a
 * stored data version and Realm contents, run initialize, then check the version, the stop count
 * in the default Realm and which favourites, alerts and alarms in the user Realm were kept,
 * corrected or dropped. One data test writes a legacy core.realm as JSON first. The location tests
 * feed positions through the platform location shadow or straight into onLocationChanged, then
 * check stored positions, broadcasts caught by listen and the distances the main screen shows. The
 * singleton is cleared by reflection before and after every test.
 */
package com.selneria.dev.sgbusright;

import static com.selneria.dev.sgbusright.MainActivityTest.firstText;
import static com.selneria.dev.sgbusright.MainActivityTest.closeSearch;
import static com.selneria.dev.sgbusright.MainActivityTest.idle;
import static com.selneria.dev.sgbusright.MainActivityTest.search;
import static com.selneria.dev.sgbusright.MainActivityTest.showTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.DataInitializer;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.AppPrefs;
import com.selneria.dev.sgbusright.util.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** Start-up data (bundled copy, legacy upgrade, favourite corrections), location and distances. */
@RunWith(RobolectricTestRunner.class)
public class StartupDataAndLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Latitude and longitude pairs from each location broadcast listen receives, in arrival order.
     */
    private final List<double[]> broadcasts = new ArrayList<>();

    @Before
    @After
    public void resetLocationManager() throws Exception {
        // The singleton keeps the client of an earlier test's application and its last update time.
        Field instance = LocationManager.class.getDeclaredField("instance");
        // getDeclaredField finds the field whatever its access and setAccessible allows the write;
        // null makes the next getInstance build a fresh one.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void newDataVersionRecopiesBundledDataAndCorrectsFavourites() {
        // Deleting stop 01012 drops the default Realm to 15 stops, so 16 afterwards proves the
        // bundled data was copied again.
        removeStop("01012");
        Realm user = Realm.getInstance(RealmConfig.getUserRealm());
        user.beginTransaction();
        // Alert A1 hangs on favourite F1, whose stop does not exist, so dropping F1 must take the
        // alert with it.
        Alert alert = user.createObject(Alert.class, "A1");
        alert.setFavorite(favourite(user, "F1", "99999", "2", "2-99999-1-1"));   // stop gone
        alert.setTime(AlertScheduler.getBaseTime());
        alert.setEnabled(true);
        // F2 mixes a route that needs correcting, a service that must go and a route that is kept.
        favourite(user, "F2", "75009", "2", "2-75009-1-9", "99", "99-75009-1-1", "10", "10-75009-2-5");
        favourite(user, "F3", "84031", "2", "2-84031-1-1");                      // no route left
        user.commitTransaction();
        // One alarm is scheduled first, so the zero after initialize shows it was cancelled rather
        // than never set.
        new AlertScheduler(app).scheduleAlertById(user, "A1");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Version 12 is below 13, which makes initialize copy the data again; the stored last
        // location is expected back at 0, 0.
        AppPrefs.setRealmCoreDataVersion(app, 12);
        AppPrefs.setLastLocation(app, 1.3, 103.8);

        new DataInitializer(app).initialize();

        assertEquals(13, AppPrefs.getRealmCoreDataVersion(app));
        assertEquals(16, stopCount());
        assertArrayEquals(new double[] {0, 0}, AppPrefs.getLastLocation(app), 0);
        // Only F2 survives: F1's stop is gone and F3 has no route left.
        assertEquals(1, user.where(Favourite.class).count());
        assertEquals(0, user.where(Alert.class).count());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());   // its alarm is cancelled
        // the unknown route is pointed at service 2, direction 1 at the stop; service 99 goes
        assertEquals("[2-75009-1-1, 10-75009-2-5]", routeIds(user.where(Favourite.class).findFirst()));
        user.close();
    }

    @Test
    public void failedCopyKeepsTheVersionSoTheNextStartCopiesAgain() throws Exception {
        // A folder where core1.realm belongs can be neither deleted nor written.
        Realm.deleteRealm(RealmConfig.getCore1Realm());
        // The child x keeps the folder non-empty, so a plain delete of it fails.
        File blocker = new File(app.getFilesDir(), "core1.realm/x");
        assertTrue(blocker.mkdirs());
        AppPrefs.setRealmCoreDataVersion(app, 12);
        new DataInitializer(app).initialize();
        // The failed copy leaves version 12, so the next start tries again.
        assertEquals(12, AppPrefs.getRealmCoreDataVersion(app));

        // The child must go before its folder, and && deletes the folder only after the child is
        // gone.
        assertTrue(blocker.delete() && blocker.getParentFile().delete());
        new DataInitializer(app).initialize();
        assertEquals(13, AppPrefs.getRealmCoreDataVersion(app));
        assertEquals(16, stopCount());
    }

    @Test
    public void dataVersion13KeepsCore1() {
        // App start already stored version 13, so initialize copies nothing and the removed stop
        // stays gone: 15 of 16.
        removeStop("01012");
        new DataInitializer(app).initialize();
        assertEquals(15, stopCount());
    }

    @Test
    public void legacyCoreRealmMovesFavouritesAndAlertsToUserRealm() throws Exception {
        // The legacy data as JSON, with objects keyed by @id and linked by the objects ref builds,
        // written with single quotes and turned into double quotes at the end. New route ids join
        // service, stop, direction and sequence with dashes; R1 (service 2, stop 75009, direction
        // 1, sequence 1) becomes 2-75009-1-1.
        String json = ("{'schemaVersion': 0, 'classes': {"
                + "'BusService': [{'@id': 1, 'serviceNo': '2'}],"
                + "'BusDirection': [{'@id': 1, 'bus': " + ref("BusService", 1) + ", 'direction': 1}],"
                + "'BusStop': [{'@id': 1, 'stopCode': '75009'}, {'@id': 2, 'stopCode': '84009'}],"
                + "'BusRoute': [{'@id': 1, 'routeId': 'R1', 'busStop': " + ref("BusStop", 1)
                + ", 'busInfo': " + ref("BusDirection", 1) + ", 'direction': 1, 'routeSeq': 1},"
                + "{'@id': 2, 'routeId': 'R2', 'busStop': " + ref("BusStop", 2)
                + ", 'busInfo': " + ref("BusDirection", 1) + ", 'direction': 1, 'routeSeq': 7}],"
                + "'BusArrInfo': [{'@id': 1, 'routeId': 'R1'}],"
                + "'FavItem': [{'@id': 1, 'favId': 'F1', 'busRouteStart': " + ref("BusRoute", 1)
                + ", 'busRouteEnd': " + ref("BusRoute", 2) + "},"
                + "{'@id': 2, 'favId': 'F2', 'busRouteStart': " + ref("BusRoute", 2) + ", 'busRouteEnd': null}],"
                + "'Fav': [{'@id': 1, 'favId': 'F1', 'title': 'Home', 'busStop': " + ref("BusStop", 1)
                + ", 'favItemList': [" + ref("FavItem", 1) + "]},"
                + "{'@id': 2, 'favId': 'F2', 'title': 'Work', 'busStop': " + ref("BusStop", 2)
                + ", 'favItemList': [" + ref("FavItem", 2) + "]}],"
                + "'Alert': [{'@id': 1, 'alertId': 'A1', 'clock': 1700000000000, 'fav': " + ref("Fav", 1)
                + ", 'trigger': 5, 'duration': 30, 'repeatMon': true, 'enable': true}]}}").replace('\'', '"');
        // Written under the legacy name core.realm; version 0 marks a legacy install.
        File core = new File(app.getFilesDir(), "core.realm");
        Files.write(core.toPath(), json.getBytes(StandardCharsets.UTF_8));
        AppPrefs.setRealmCoreDataVersion(app, 0);

        new DataInitializer(app).initialize();

        // The legacy file is deleted once its favourites and alerts have moved to the user Realm.
        assertFalse(core.exists());
        assertEquals(13, AppPrefs.getRealmCoreDataVersion(app));
        Realm user = Realm.getInstance(RealmConfig.getUserRealm());
        Favourite home = user.where(Favourite.class).equalTo("favId", "F1").findFirst();
        assertEquals("Home 75009", home.getTitle() + " " + home.getStopCode());
        assertEquals("[2-75009-1-1]", routeIds(home));
        // F1's end route R2, sequence 7 at 84009, is carried over as routeIdEnd 2-84009-1-7.
        assertEquals(1, user.where(FavouriteService.class).equalTo("routeIdEnd", "2-84009-1-7").count());
        // 2-84009-1-7 is not in the new data: corrected to the same service and direction there
        assertEquals("[2-84009-1-2]", routeIds(user.where(Favourite.class).equalTo("favId", "F2").findFirst()));
        Alert alert = user.where(Alert.class).findFirst();
        assertEquals("F1", alert.getFavorite().getFavId());
        // Day flags carry over one by one: only repeatMon was true, so Tuesday stays off, and the
        // clock value is kept as epoch milliseconds.
        assertTrue(alert.getTriggerMinutes() == 5 && alert.isMonday() && alert.isEnabled() && !alert.isTuesday());
        assertEquals(1700000000000L, alert.getTime().getTime());
        user.close();
    }

    @Test
    public void legacyStartWithoutCoreRealmLogsAndCarriesOn() {
        // Version 0 with no core.realm on disk: the missing file is logged as an error and the
        // normal copy still runs.
        AppPrefs.setRealmCoreDataVersion(app, 0);
        new DataInitializer(app).initialize();
        assertEquals(13, AppPrefs.getRealmCoreDataVersion(app));
        assertEquals(16, stopCount());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SGBusRight")) {
            // One matching error entry is enough; |= keeps the flag true once set.
            logged |= item.type == Log.ERROR && item.throwable instanceof FileNotFoundException;
        }
        assertTrue(logged);
    }

    @Test
    public void positionGivesNearbyAndFavouritesTheirDistancesNearestFirst() {
        Realm user = Realm.getInstance(RealmConfig.getUserRealm());
        user.beginTransaction();
        // Home at 75009 is saved before Work at 80279, so a list with Work first shows sorting by
        // distance.
        favourite(user, "F1", "75009").setTitle("Home");
        favourite(user, "F2", "80279").setTitle("Work");
        user.commitTransaction();
        user.close();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        idle();
        // Starting the main screen asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission dialog pauses the screen; it resumes with the permission granted.
        screen.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.resume();

        // A search showing while the position comes in follows it too.
        showTab(activity, 1);
        // A search is open when the position arrives, to check that the filtered list gets
        // distances too.
        search(activity, "stn");
        // Feeds the position through the platform location service's shadow, the path a real fix
        // takes.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location(1.3165, 103.8828));
        idle();

        RecyclerView nearby = activity.findViewById(R.id.recyclerview_nearbylist);
        assertEquals("Aljunied Stn", firstText(nearby, R.id.bus_route_title));
        // The two stations matching stn are at 47 m and 77 m; closing the search adds the rest,
        // the next one at 3.6 km, still nearest first.
        assertEquals("[47 m, 77 m]", texts(nearby, R.id.bus_stop_distance, 2));
        closeSearch(activity);
        assertEquals("Aljunied Stn", firstText(nearby, R.id.bus_route_title));
        assertEquals("[47 m, 77 m, 3.6 km]", texts(nearby, R.id.bus_stop_distance, 3));
        showTab(activity, 0);
        RecyclerView favs = activity.findViewById(R.id.recyclerview_favlist);
        // Work, 77 m away, now heads the favourites above Home at 7.9 km, though Home was saved
        // first.
        assertEquals("Work", firstText(favs, R.id.fav_title));
        assertEquals("[77 m, 7.9 km]", texts(favs, R.id.bus_stop_distance, 2));
    }

    @Test
    public void unchangedAndEarlyPositionsAreDropped() {
        // listen registers before any position arrives, so every broadcast is caught.
        listen();
        AppPrefs.setLastLocation(app, 1.3, 103.8);
        LocationManager.getInstance().onLocationChanged(location(1.3, 103.8));     // unchanged: dropped, no window
        LocationManager.getInstance().onLocationChanged(location(1.31, 103.88));   // accepted
        LocationManager.getInstance().onLocationChanged(location(1.32, 103.89));   // within 30 s: dropped
        idle();
        // Only the middle position went through, and it is also the one stored as the last
        // location.
        assertEquals(1, broadcasts.size());
        assertArrayEquals(new double[] {1.31, 103.88}, broadcasts.get(0), 0);
        assertArrayEquals(new double[] {1.31, 103.88}, AppPrefs.getLastLocation(app), 0);
    }

    @Test
    public void zeroCoordinateIsStoredNotBroadcastAndNoLocationShowsError() {
        listen();
        // A latitude of 0 is stored as given but sent to no listener.
        LocationManager.getInstance().onLocationChanged(location(0, 103.88));
        idle();
        assertTrue(broadcasts.isEmpty());
        assertArrayEquals(new double[] {0, 103.88}, AppPrefs.getLastLocation(app), 0);

        // A null position shows the no-location toast instead.
        LocationManager.getInstance().onLocationChanged(null);
        assertEquals(app.getString(R.string.msg_err_no_curr_location), ShadowToast.getTextOfLatestToast());
    }

    private void listen() {
        // Registered with the app-local broadcast manager; missing extras read as -1, a value no
        // assert expects.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(new double[] {intent.getDoubleExtra("KEY_LOCATION_LATITUDE", -1),
                        intent.getDoubleExtra("KEY_LOCATION_LONGITUDE", -1)});
            }
        }, new IntentFilter("IntentFilterLocationUpdate"));
    }

    private static String ref(String storedClass, int id) {
        // Builds the link object the JSON uses to point at another stored object by class and @id.
        return "{'@ref': '" + storedClass + "', '@id': " + id + "}";
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time, as a fresh fix would be.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A favourite with (service number, route id) pairs, made inside the caller's transaction. */
    private static Favourite favourite(Realm user, String favId, String stopCode, String... services) {
        Favourite fav = user.createObject(Favourite.class, favId);
        fav.setStopCode(stopCode);
        // services holds pairs, so its length must be even: (2, 2-99999-1-1) makes one service,
        // while an odd count fails on services[i + 1].
        for (int i = 0; i < services.length; i += 2) {
            FavouriteService service = user.createObject(FavouriteService.class);
            service.setFavId(favId);
            service.setServiceNo(services[i]);
            service.setRouteId(services[i + 1]);
            fav.getServices().add(service);
        }
        return fav;
    }

    private static String routeIds(Favourite fav) {
        List<String> ids = new ArrayList<>();
        for (FavouriteService service : fav.getServices()) {
            ids.add(service.getRouteId());
        }
        // List.toString gives the bracketed, comma-separated form the asserts compare, such as
        // [2-75009-1-1].
        return ids.toString();
    }

    private static void removeStop(String stopCode) {
        Realm core1 = Realm.getDefaultInstance();
        core1.beginTransaction();
        // The stop must exist, since findFirst returns null otherwise and the delete call then
        // fails.
        core1.where(BusStop.class).equalTo("stopCode", stopCode).findFirst().deleteFromRealm();
        core1.commitTransaction();
        core1.close();
    }

    private static long stopCount() {
        Realm core1 = Realm.getDefaultInstance();
        try {
            return core1.where(BusStop.class).count();
        } finally {
            core1.close();
        }
    }

    private static String texts(RecyclerView list, int textId, int rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // Reads rows as already laid out: each use follows firstText, which measured and laid
            // out the same list.
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out.toString();
    }
}
