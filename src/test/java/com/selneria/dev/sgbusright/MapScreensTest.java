/*
 * Robolectric tests of the small maps on the stop and favourite screens and of the full-screen
 * maps they open. seed writes arrival data straight into the default Realm, before or after
 * launch. mapOf hands back the GoogleMap from the fragment so the markers can be read. In every
 * check the first marker is titled with the stop's name, and each further one is a service with a
 * next bus, titled with its formatted wait. A TestHost is bound before each test and stopped after
 * it.
 */
package com.selneria.dev.sgbusright;

import static com.selneria.dev.sgbusright.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.ArrivalRecord;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.NextBusRecord;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.util.FavouriteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Name of stop 01012, expected as the first marker's title on every map checked here.
     */
    private static final String STOP = "Hotel Grand Pacific";
    private final TestHost host = new TestHost();

    /** Requests fail (nothing listens on port 1), so seeded arrival records stay as written. */
    @Before
    public void pointArrivalsNowhere() {
        System.setProperty("sgbusright.server.url", "http://127.0.0.1:1");
        host.bindRestService();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void stopScreenMapMarksStopAndOpensMapScreenOnlyWhenHeaderExpanded() {
        // Granted before launch, so the stop screen can turn on the my-location layer asserted
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BusStopDetailActivity activity = launch(BusStopDetailActivity.class, "KEY_STOPCODE", "01012");
        GoogleMap map = mapOf(activity, R.id.bus_stop_map);
        assertEquals(Arrays.asList(STOP), titles(map));
        assertTrue(map.isMyLocationEnabled());

        // With the header expanded, a tap on the small map starts the full map screen for the same
        // stop code.
        tapMap(activity, R.id.bus_stop_map);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusStopDetailMapsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("01012", started.getStringExtra("KEY_STOPCODE"));

        AppBarLayout appBar = activity.findViewById(R.id.appbar_bus_stop_detail);
        // Collapses the header without animation; layout then applies the new offset, after which
        // the map's my-location layer is off.
        appBar.setExpanded(false, false);
        layout(activity);
        assertFalse(map.isMyLocationEnabled());
        // A tap on the collapsed header's map starts nothing. After two seconds of looper time the
        // app bar sits at y 0 again and the layer is back on, so the tap expanded the header
        // instead.
        tapMap(activity, R.id.bus_stop_map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0f, appBar.getY(), 0f);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void stopMapShowsStopThenReloadedBusesAndBlankCodeFinishes() throws Exception {
        host.startAtHour(12);
        BusStopDetailMapsActivity activity = launch(BusStopDetailMapsActivity.class, "KEY_STOPCODE", "01012");
        GoogleMap map = mapOf(activity, R.id.large_maps);
        assertEquals(Arrays.asList(STOP), titles(map));

        // The reload button asks for fresh arrivals; the wait ends on the toast shown after an
        // update, with 10000 as its limit.
        activity.findViewById(R.id.fab_reload_all).performClick();
        TestHost.idleUntil(() -> "Bus arrivals updated".equals(ShadowToast.getTextOfLatestToast()), 10000);
        idle();
        // Builds the expected titles from whatever arrivals were stored. The stop comes first,
        // then, in route order, one formatted wait for each route in operation whose first bus has
        // zero or more minutes.
        List<String> expected = new ArrayList<>(Arrays.asList(STOP));
        BusArrivalTracker formatter = new BusArrivalTracker(activity);
        Realm realm = Realm.getDefaultInstance();
        for (BusRoute route : BusUtils.findBusStop(realm, "01012").getRoutes()) {
            ArrivalRecord arrival = route.getArrival();
            if ("In Operation".equals(arrival.getStatus()) && arrival.getNextBus1().getMinutes() >= 0) {
                expected.add(formatter.formatEta(arrival.getNextBus1().getMinutes()));
            }
        }
        realm.close();
        // More than the stop alone must be expected, or the comparison would pass with no bus
        // markers.
        assertTrue(expected.size() > 1);
        assertEquals(expected, titles(map));

        // A blank stop code makes the map screen finish at once.
        assertTrue(launch(BusStopDetailMapsActivity.class, "KEY_STOPCODE", " ").isFinishing());
    }

    @Test
    public void favouriteScreenMapOpensFavouriteMapWithOnlyItsServices() {
        // The favourite keeps two of the stop's three services; all three get arrivals so the full
        // map has one to leave out.
        String favId = createFavourite("01012", "14-01012-1-3", "855-01012-1-4");
        seed("2-01012-1-4", "In Operation", 2, "SEA", 0, 0);
        seed("14-01012-1-3", "In Operation", 4, "SEA", 0, 0);
        seed("855-01012-1-4", "In Operation", 6, "SEA", 0, 0);
        FavDetailActivity activity = launch(FavDetailActivity.class, "KEY_FAVID", favId);
        GoogleMap small = mapOf(activity, R.id.bus_stop_map);
        assertEquals(Arrays.asList(STOP), titles(small));
        assertFalse(small.isMyLocationEnabled());

        tapMap(activity, R.id.bus_stop_map);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is launched as is, so the favourite map gets exactly the extras the
        // detail screen sent.
        FavDetailMapsActivity maps = Robolectric.buildActivity(FavDetailMapsActivity.class, started).setup().get();
        idle();
        // Route 2's 2-minute bus is not in the favourite, so only the 4 and 6 minute markers
        // follow the stop.
        assertEquals(Arrays.asList(STOP, "4 min", "6 min"), titles(mapOf(maps, R.id.large_maps)));
    }

    @Test
    public void serviceWithoutRunningBusHasNoMarkerAndCameraFitsTheRest() {
        // Only route 2's bus has a real position; route 14's sits at 0, 0, and route 855 has -999
        // minutes and no load, the values seed also writes for an absent bus.
        seed("2-01012-1-4", "In Operation", 3, "SEA", 1.30, 103.86);
        seed("14-01012-1-3", "In Operation", 7, "SDA", 0, 0);
        seed("855-01012-1-4", "In Operation", -999, "", 0, 0);
        GoogleMap map = mapOf(launch(BusStopDetailMapsActivity.class, "KEY_STOPCODE", "01012"), R.id.large_maps);
        // 855 gets no marker; 14 keeps one though its position is 0, 0.
        assertEquals(Arrays.asList(STOP, "3 min", "7 min"), titles(map));
        // The camera latitude is the midpoint of the stop, 1.29684, and route 2's bus, 1.30:
        // 1.29842. Had the bus at 0, 0 been fitted too, the midpoint would be near 0.65, so such
        // positions stay out of the fit.
        assertEquals((1.29684 + 1.30) / 2, map.getCameraTarget().latitude, 1e-9);

        // Re-seeding after launch shows the map follows Realm changes without a restart: with
        // route 2 out of operation its marker goes and the camera falls back to the stop alone.
        seed("2-01012-1-4", "Not In Operation", 3, "SEA", 1.30, 103.86);
        idle();
        assertEquals(Arrays.asList(STOP, "7 min"), titles(map));
        assertEquals(1.29684, map.getCameraTarget().latitude, 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void markerIconColourFollowsLoad() {
        seed("2-01012-1-4", "In Operation", 2, "SEA", 0, 0);
        seed("14-01012-1-3", "In Operation", 4, "SDA", 0, 0);
        seed("855-01012-1-4", "In Operation", 6, "LSD", 0, 0);
        BusStopDetailMapsActivity activity = launch(BusStopDetailMapsActivity.class, "KEY_STOPCODE", "01012");
        GoogleMap map = mapOf(activity, R.id.large_maps);
        // Marker 0 is the stop; markers 1 to 3 follow routes 2, 14 and 855, each coloured by its
        // load code.
        List<Marker> markers = map.getMarkers();
        assertTrue(pixelsOf(markers.get(1), R.color.marker_bus_load_seats_available) > 500);
        assertTrue(pixelsOf(markers.get(2), R.color.marker_bus_load_stand_available) > 500);
        assertTrue(pixelsOf(markers.get(3), R.color.marker_bus_load_stand_limited) > 500);

        // The marker at index 3 now carries the new title, and an empty load swaps its colour to
        // the unknown one.
        seed("855-01012-1-4", "In Operation", 5, "", 0, 0);
        idle();
        assertEquals("5 min", markers.get(3).getTitle());
        assertEquals(0, pixelsOf(markers.get(3), R.color.marker_bus_load_stand_limited));
        assertTrue(pixelsOf(markers.get(3), R.color.marker_bus_load_unknown) > 500);
    }

    private static <T extends Activity> T launch(Class<T> type, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value);
        // setup runs create, start, post-create, resume and visible; the idle then lets posted
        // work such as map loading finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static GoogleMap mapOf(Activity activity, int id) {
        // A one-element array lets the callback hand the map out of the lambda; it stays null if
        // the callback has not run when idle returns.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static void tapMap(Activity activity, int id) {
        // Clicks the fragment's own view, which is where a tap on the map lands.
        activity.getFragmentManager().findFragmentById(id).getView().performClick();
        idle();
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles come in the map's marker order, so the asserts check order as well as content.
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static void layout(Activity activity) {
        // Needed after changing the app bar, since nothing lays views out on its own under
        // Robolectric.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }

    private static String createFavourite(String stopCode, String... routeIds) {
        // FavouriteManager gets a bare, set-up Activity. The id is read back as the first
        // Favourite in the user Realm, so this works only while that favourite is the test's sole
        // one.
        new FavouriteManager(Robolectric.buildActivity(Activity.class).setup().get()).createFavourite(stopCode, routeIds);
        idle();
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            return realm.where(Favourite.class).findFirst().getFavId();
        } finally {
            realm.close();
        }
    }

    /** Writes a route's arrival record as the arrival listener would (later buses: none). */
    private static void seed(String routeId, String status, int minutes, String load, double lat, double lng) {
        // Each call makes a new ArrivalRecord and points the route at it, so a later seed for the
        // same route replaces what the screens show; the earlier record stays in the Realm,
        // unlinked.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(r -> {
                ArrivalRecord record = r.createObject(ArrivalRecord.class);
                record.setRouteId(routeId);
                record.setStatus(status);
                record.setNextBus1(nextBus(r, minutes, load, lat, lng));
                record.setNextBus2(nextBus(r, -999, "", 0, 0));
                record.setNextBus3(nextBus(r, -999, "", 0, 0));
                BusUtils.findBusRoute(r, routeId).setArrival(record);
            });
        } finally {
            realm.close();
        }
    }

    private static NextBusRecord nextBus(Realm realm, int minutes, String load, double lat, double lng) {
        NextBusRecord bus = realm.createObject(NextBusRecord.class);
        bus.setMinutes(minutes);
        bus.setLoad(load);
        bus.setLatitude(lat);
        bus.setLongitude(lng);
        return bus;
    }

    /** How many of the icon's pixels have the colour of the given colour resource. */
    private static int pixelsOf(Marker marker, int colorRes) {
        // Only exact ARGB matches count, so blended edge pixels of a shade are left out; zero
        // means the colour is absent.
        Bitmap icon = marker.getIconBitmap();
        int color = ContextCompat.getColor(RuntimeEnvironment.getApplication(), colorRes);
        int count = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                if (icon.getPixel(x, y) == color) count++;
            }
        }
        return count;
    }
}
