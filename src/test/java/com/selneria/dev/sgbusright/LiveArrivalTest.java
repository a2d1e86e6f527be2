/*
 * Robolectric tests of live bus arrivals on the stop detail and route screens. Each test creates
 * its own TestHost: hour 12 for services in operation, hour 4 for none, or a server URL on a
 * closed port for failure. Screens are opened by tapping through them as a user would. The tests
 * then idle until the answer is saved as ArrivalRecord and NextBusRecord objects in the default
 * Realm and drawn in the row, and compare the stored values with what the row shows. row, progress
 * and tapAndWait share one pattern: force a phone-sized layout, read the spinner's visibility, and
 * wait for it to clear.
 */
package com.selneria.dev.sgbusright;

import static com.selneria.dev.sgbusright.MainActivityTest.firstText;
import static com.selneria.dev.sgbusright.MainActivityTest.idle;
import static com.selneria.dev.sgbusright.MainActivityTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.model.ArrivalRecord;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.NextBusRecord;
import com.selneria.dev.sgbusright.util.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

/** Live arrivals on the bus stop and route screens, answered by the DataMall stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveArrivalTest {
    /**
     * Set in each test rather than in a setup method, because the tests start the host in
     * different ways. tearDown stops it.
     */
    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void tappedStopRowShowsNextBusesSavedFromTheAnswer() throws Exception {
        host = new TestHost().startAtHour(12);
        Activity activity = openNearbyStop("Aljunied Stn");
        View header = activity.findViewById(R.id.float_header_view);
        assertEquals("Aljunied Stn", text(header, R.id.header_view_title));
        assertEquals("Aljunied Stn (#80271)", text(header, R.id.header_view_subtitle));
        RecyclerView list = activity.findViewById(R.id.recyclerview_busstopdetail);
        // Stop 80271 lists three services, and row 0 is the one heading to Bt Merah Int.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Bt Merah Int", text(row(list, 0), R.id.bus_destination));

        tapAndWait(list, 0);

        ArrivalRecord record = route("80271", 0).getArrival();
        assertEquals("In Operation", record.getStatus());
        // The record must have been saved within the last 60000 ms, that is, by this tap.
        assertTrue(new Date().getTime() - record.getLastUpdated().getTime() < 60000);
        NextBusRecord[] buses = {record.getNextBus1(), record.getNextBus2(), record.getNextBus3()};
        assertTrue(buses[0].getMinutes() >= 0 && buses[0].getMinutes() <= 12); // every 8-12 min at noon
        // The three next buses come in strictly rising order of minutes.
        assertTrue(buses[1].getMinutes() > buses[0].getMinutes() && buses[2].getMinutes() > buses[1].getMinutes());
        View row = row(list, 0);
        // For each of the three buses: the time view, the load view and the handicap sign.
        int[][] ids = {{R.id.next_bus_time_1, R.id.next_bus_load_1, R.id.next_bus_handicap_sign_1},
                {R.id.next_bus_time_2, R.id.next_bus_load_2, R.id.next_bus_handicap_sign_2},
                {R.id.next_bus_time_3, R.id.next_bus_load_3, R.id.next_bus_handicap_sign_3}};
        for (int i = 0; i < 3; i++) {
            assertEquals("SDA", buses[i].getLoad());
            assertEquals(1, buses[i].getVisitNumber());
            assertEquals(eta(buses[i]), text(row, ids[i][0]));
            assertEquals(View.VISIBLE, row.findViewById(ids[i][1]).getVisibility());
            // The handicap sign is shown only when the bus's feature is "WAB".
            assertEquals("WAB".equals(buses[i].getFeature()) ? View.VISIBLE : View.GONE,
                    row.findViewById(ids[i][2]).getVisibility());
        }
        assertNull(route("80271", 1).getArrival()); // only the tapped service was asked for
    }

    @Test
    public void reloadButtonFillsEveryRowAndRowOpensRouteDialogAndRouteScreen() throws Exception {
        host = new TestHost().startAtHour(12);
        Activity activity = openNearbyStop("Opp Aljunied Stn");
        RecyclerView list = activity.findViewById(R.id.recyclerview_busstopdetail);
        activity.findViewById(R.id.fab_reload_all).performClick();
        // Waiting for rows 0 and 2, the first and the last, covers the reload of all three
        // services.
        TestHost.idleUntil(() -> route("80279", 0).getArrival() != null && route("80279", 2).getArrival() != null, 10000);
        for (int i = 0; i < 3; i++) {
            assertEquals("In Operation", route("80279", i).getArrival().getStatus());
            assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.next_bus_container_1).getVisibility());
        }

        row(list, 0).findViewById(R.id.sphere_bus_no).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
        View info = dialog.getDialog().getWindow().getDecorView();
        int[] ids = {R.id.bus_info_popup_header_bus_no, R.id.bus_info_popup_header_route_from, R.id.bus_info_popup_header_route_to,
                R.id.bus_info_popup_schedule_first_bus_wkd, R.id.bus_info_popup_schedule_last_bus_sun, R.id.bus_info_popup_freq_am_peak};
        // The dialog's texts for service 2, matched pairwise to the views in ids.
        String[] texts = {"Bus 2", "From Bt Merah Int", "To Tampines Int", "0554", "2354", "07-10 min"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(info, ids[i]));
        }

        row(list, 0).findViewById(R.id.button_navigate_next).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Row 0's route runs in direction 2.
        assertEquals(2, intent.getIntExtra("KEY_DIRECTION", -1));
        BusRouteActivity route = Robolectric.buildActivity(BusRouteActivity.class, intent).setup().get();
        idle();
        // Direction 2 makes the route screen open on page index 1.
        assertEquals(1, ((ViewPager) route.findViewById(R.id.viewpager_bus_route)).getCurrentItem());
    }

    @Test
    public void routeScreenFromBusListShowsStopsAndLoadsTappedStop() throws Exception {
        host = new TestHost().startAtHour(12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Tab index 2 is the bus list.
        showTab(main, 2);
        RecyclerView buses = main.findViewById(R.id.recyclerview_buslist);
        firstText(buses, R.id.bus_route_title);
        buses.getChildAt(0).performClick();
        BusRouteActivity activity = Robolectric.buildActivity(BusRouteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("2", ((Toolbar) activity.findViewById(R.id.toolbar_bus_route)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs_bus_route);
        // Tab 0 is the direction to Bt Merah Int, and its stops start from Tampines Int.
        assertEquals("To Bt Merah Int", tabs.getTabAt(0).getText().toString());
        assertEquals("To Tampines Int", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager_bus_route);
        assertEquals(0, pager.getCurrentItem());
        RecyclerView stops = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
                .findViewById(R.id.recyclerview_busroute);
        assertEquals(5, stops.getAdapter().getItemCount());
        assertEquals("Tampines Int", text(row(stops, 0), R.id.bus_route_title));
        assertEquals("Sims Ave (#80271)", text(row(stops, 2), R.id.bus_route_subtitle));
        // Sims Ave is the third stop on this page, 11.6 km along the route.
        assertEquals("11.6 km", text(row(stops, 2), R.id.bus_route_distance));

        tapAndWait(stops, 2);
        // Tapping the stop loads the arrival for route 2 at that stop, which is route 0 of stop
        // 80271.
        assertEquals(eta(route("80271", 0).getArrival().getNextBus1()), text(row(stops, 2), R.id.next_bus_time_1));

        row(stops, 2).findViewById(R.id.button_navigate_next).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusStopDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("80271", intent.getStringExtra("KEY_STOPCODE"));
    }

    @Test
    public void serviceOutsideItsHoursShowsNotInOperation() throws Exception {
        host = new TestHost().startAtHour(4); // before every first bus: the answer lists no service
        Activity activity = openNearbyStop("Aljunied Stn");
        RecyclerView list = activity.findViewById(R.id.recyclerview_busstopdetail);
        row(list, 1).performClick();
        TestHost.idleUntil(() -> route("80271", 1).getArrival() != null, 10000);
        // The saved status reads "Not In Operation", and the row shows the message instead of bus
        // times.
        assertEquals("Not In Operation", route("80271", 1).getArrival().getStatus());
        View row = row(list, 1);
        assertEquals("Not in operation", text(row, R.id.bus_arrival_time_message));
        // The first bus block is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.next_bus_container_1).getVisibility());
    }

    @Test
    public void serverDownToastsErrorAndClearsProgress() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port. Closing the socket right away leaves a port with no
        // listener, so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The server URL is set before the host is built and the REST service is bound.
        // startAtHour is not called in this test.
        System.setProperty("sgbusright.server.url", "http://127.0.0.1:" + closedPort);
        host = new TestHost();
        host.bindRestService();
        Activity activity = openNearbyStop("Aljunied Stn");
        RecyclerView list = activity.findViewById(R.id.recyclerview_busstopdetail);
        row(list, 0).performClick();
        // The spinner shows right after the tap, before any answer arrives.
        assertEquals(View.VISIBLE, progress(list, 0));
        // This wait allows 15000 ms, longer than the 10000 ms used for successful answers.
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertEquals(View.GONE, progress(list, 0));
        // A failed request stores no arrival record.
        assertNull(route("80271", 0).getArrival());
    }

    @Test
    public void recordsOlderThanFiveMinutesAreCleanedAtMostOnceAMinute() throws Exception {
        host = new TestHost().startAtHour(12);
        Activity activity = openNearbyStop("Aljunied Stn");
        RecyclerView list = activity.findViewById(R.id.recyclerview_busstopdetail);
        activity.findViewById(R.id.fab_reload_all).performClick();
        TestHost.idleUntil(() -> route("80271", 2).getArrival() != null, 10000);
        // After the reload, rows 1 and 2 each hold a record that is aged below.
        ArrivalRecord stale = route("80271", 1).getArrival();
        ArrivalRecord recent = route("80271", 2).getArrival();

        // Six minutes is past the five-minute limit. Four minutes is within it.
        age(stale, 6);
        age(recent, 4);
        tapAndWait(list, 0); // the first answer did the cleanup a moment ago: none now
        assertTrue(stale.isValid());

        // Moving the last cleanup back 61 seconds, past one minute, allows the next answer to run
        // a cleanup.
        AppPrefs.setLastBusArrivalCleanupTime(activity, new Date(System.currentTimeMillis() - 61000));
        tapAndWait(list, 0);
        // The six-minute record is deleted, so the Realm object is no longer valid.
        assertFalse(stale.isValid());
        assertNull(route("80271", 1).getArrival());
        // The four-minute record survives as the very same object, and the just-refreshed route 0
        // record stays valid.
        assertSame(recent, route("80271", 2).getArrival());
        assertTrue(route("80271", 0).getArrival().isValid());
    }

    /** Opens the stop screen as a tap on its Nearby row does. */
    private static Activity openNearbyStop(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView nearby = main.findViewById(R.id.recyclerview_nearbylist);
        // The loop has no bound of its own: row() fails the test on a position that has no view,
        // so a missing name cannot loop forever.
        for (int i = 0; ; i++) {
            View row = row(nearby, i);
            if (name.equals(text(row, R.id.bus_route_title))) {
                row.performClick();
                break;
            }
        }
        // Builds the stop screen from the intent that the Nearby tap started.
        Activity activity = Robolectric.buildActivity(BusStopDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Taps a row: it shows progress until the answer is saved. */
    private static void tapAndWait(RecyclerView list, int position) {
        row(list, position).performClick();
        // The spinner must be visible at once, before the main looper runs the request.
        assertEquals(View.VISIBLE, progress(list, position));
        TestHost.idleUntil(() -> progress(list, position) == View.GONE, 10000);
    }

    /**
     * Sets the record's lastUpdated to the given number of minutes before now, inside a
     * transaction. Six gives 360000 ms earlier, and the long arithmetic keeps the product from
     * overflowing an int.
     */
    private static void age(ArrivalRecord record, int minutes) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> record.setLastUpdated(new Date(System.currentTimeMillis() - minutes * 60000L)));
        realm.close();
    }

    /** The stop's route at the given row, as the stop screen lists them. */
    private static BusRoute route(String stopCode, int position) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The stop's routes are read in their stored order.
            List<BusRoute> routes = realm.where(BusStop.class).equalTo("stopCode", stopCode).findFirst().getRoutes();
            return routes.get(position);
        } finally {
            realm.close();
        }
    }

    /** Lays the list out at a phone's size (rebinding changed rows) and returns one row. */
    private static View row(RecyclerView list, int position) {
        // requestLayout marks the list for a new layout pass even though its size has not changed.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // findViewByPosition returns null for a position that has not been laid out, and the
        // assertion turns that into a test failure.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        return row;
    }

    /**
     * Visibility of the row's arrival spinner: VISIBLE while loading, GONE once the answer is
     * handled.
     */
    private static int progress(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.bus_arrival_time_progress).getVisibility();
    }

    /** The time a row shows for a bus: its minutes without the unit. */
    private static String eta(NextBusRecord bus) {
        // A positive minute count shows as a bare number, such as 7 giving "7". Zero or less shows
        // "Arriving".
        return bus.getMinutes() > 0 ? String.valueOf(bus.getMinutes()) : "Arriving";
    }

    /**
     * Reads a TextView's text by id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
