/*
 * Robolectric tests of favourites, covering creation from a stop screen's menu, the Favourites tab
 * list with its search, rename, undo and delete, and the favourite detail screen with its map,
 * live arrivals and links to other screens. A new TestHost is started at hour 12 before each test
 * and stopped after it. Test data goes into the user Realm through addFavourite and is read back
 * through favourite, while arrival records are read from the default Realm through arrivalTime.
 * Screens are driven as a user would drive them: selectMenu passes a toolbar item to
 * onOptionsItemSelected, row forces a layout so that list rows exist, and idle runs queued work
 * before each check.
 */
package com.selneria.dev.sgbusright;

import static com.selneria.dev.sgbusright.MainActivityTest.closeSearch;
import static com.selneria.dev.sgbusright.MainActivityTest.idle;
import static com.selneria.dev.sgbusright.MainActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * Robolectric's application, used to build intents and to read string resources for
     * comparison.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own host.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // The host's clock is set to hour 12, so the arrival answers fetched by the detail tests
        // come from running services.
        host = new TestHost().startAtHour(12);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void createFromStopMenuStoresTickedRoutesAndOpensDetailOnResume() {
        ActivityController<BusStopDetailActivity> screen = stopScreen("84009");
        selectMenu(screen.get(), R.id.toolbar_bus_stop_detail, R.id.action_new_fav);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View create = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Stop 84009 offers six routes in the create dialog, and Create stays disabled until at
        // least one of them is ticked.
        assertEquals(6, dialog.getListView().getCount());
        assertFalse(create.isEnabled());
        // The dialog's list has no child views until it is measured and laid out, so getChildAt(2)
        // needs this call first.
        layout(dialog.getListView());
        // The tick's tag carries the route id, which is checked against the stored service further
        // down.
        View tick = dialog.getListView().getChildAt(2).findViewById(R.id.check_item);
        tick.performClick();
        assertTrue(create.isEnabled());

        // Created while the stop screen is paused, the favourite opens when it resumes.
        create.performClick();
        // The screen is paused before the queued work runs, so the favourite is stored while the
        // screen is paused. The start of the detail screen is then held back until resume, as the
        // null check before resume() confirms.
        screen.pause();
        idle();
        // favourite(null) also fails the test unless exactly one favourite was stored.
        Favourite fav = favourite(null);
        // With no title typed, the favourite takes the stop's name.
        assertEquals("Bedok Int", fav.getTitle());
        assertEquals(1, fav.getServices().size());
        assertEquals(tick.getTag(), fav.getServices().get(0).getRouteId());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.resume();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(FavDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fav.getFavId(), next.getStringExtra("KEY_FAVID"));
    }

    @Test
    public void createDialogFollowsTheStopsRouteCount() {
        BusStopDetailActivity noBus = stopScreen("84031").get();
        selectMenu(noBus, R.id.toolbar_bus_stop_detail, R.id.action_new_fav);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stop 84031 has no bus, so the dialog shows the no-bus message instead of a route list.
        assertEquals(app.getString(R.string.dialog_msg_fav_create_no_bus),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A stop with one route confirms at once.
        Realm core = Realm.getDefaultInstance();
        core.beginTransaction();
        // Drops the route at index 1 of stop 02049 in the core Realm, which leaves that stop with
        // a single route for the one-route path.
        core.where(BusStop.class).equalTo("stopCode", "02049").findFirst().getRoutes().remove(1);
        core.commitTransaction();
        core.close();
        BusStopDetailActivity one = stopScreen("02049").get();
        // With one route there is no dialog: the menu item stores the favourite and opens its
        // detail screen straight away.
        selectMenu(one, R.id.toolbar_bus_stop_detail, R.id.action_new_fav);
        // The stored service is the route left at index 0.
        assertEquals("10-02049-1-4", favourite(null).getServices().get(0).getRouteId());
        assertEquals(favourite(null).getFavId(),
                shadowOf(one).getNextStartedActivity().getStringExtra("KEY_FAVID"));
    }

    @Test
    public void favouritesTabShowsSortedCardsSearchesAndOpensDetail() {
        // Distances 2.5, 0.3 and 0.3 give the order asserted below. Hotel and Zed share 0.3 and
        // Hotel comes first, so Zed sits at row 1 and Tampines is last.
        addFavourite("f1", "Tampines", "75009", 2.5, "2-75009-1-1", "10-75009-1-1");
        addFavourite("f2", "Zed", "84009", 0.3, "14-84009-1-1");
        addFavourite("f3", "Hotel", "01012", 0.3, "2-01012-1-4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerview_favlist);
        assertEquals(View.GONE, activity.findViewById(R.id.favourite_empty_cover).getVisibility());
        assertEquals("Hotel", text(row(list, 0), R.id.fav_title));
        assertEquals("Victoria St (#01012)", text(row(list, 0), R.id.fav_subtitle));
        // A distance of 0.3 is shown as "300 m".
        assertEquals("300 m", text(row(list, 0), R.id.bus_stop_distance));
        assertEquals("Tampines", text(row(list, 2), R.id.fav_title));
        // Chip index 1 is the second service added for Tampines, route 10. Its background colour
        // is the one BusUtils gives for "SBST".
        TextView chip = (TextView) ((ViewGroup) row(list, 2).findViewById(R.id.fav_bus_list)).getChildAt(1);
        assertEquals("10", chip.getText().toString());
        assertEquals(BusUtils.getBusIconBgColor(app, "SBST"), ((ColorDrawable) chip.getBackground()).getColor());

        // "victoria" matches Hotel only through its subtitle, Victoria St, and not through its
        // title.
        search(activity, "victoria");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hotel", text(row(list, 0), R.id.fav_title));
        row(list, 0).performClick();
        // Tapping a filtered row still opens the detail screen with that favourite's own id.
        assertEquals("f3", shadowOf(activity).getNextStartedActivity().getStringExtra("KEY_FAVID"));

        // After the search closes, the list follows a rename and a delete again.
        closeSearch(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        // A long click opens an options list. Item 0 leads to the rename dialog, as the title
        // field found next shows.
        row(list, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edittext_new_fav_title)).setText("Gym");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the rename, Gym is still row 0, so row 1 is Zed. Option 1 followed by the positive
        // button deletes it.
        row(list, 1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Gym", text(row(list, 0), R.id.fav_title));
        assertEquals("Tampines", text(row(list, 1), R.id.fav_title));
    }

    @Test
    public void renameFromListWhileSearchingRefusesEmptyTitleAndUndoRestoresIt() {
        addFavourite("f1", "Hotel", "01012", 0.3, "2-01012-1-4");
        addFavourite("f2", "Zed", "84009", 0.5, "14-84009-1-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerview_favlist);
        // "zed" leaves f2 as the only row, so row 0 below is f2 even though f1 comes first
        // unfiltered.
        search(activity, "zed");
        row(list, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edittext_new_fav_title);
        // The rename dialog starts out filled with the current title.
        assertEquals("Zed", input.getText().toString());
        input.setText("");
        // An empty title keeps the confirm button disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Home", favourite("f2").getTitle());
        // Renaming from a filtered list must change the tapped favourite only.
        assertEquals("Hotel", favourite("f1").getTitle());
        // "Home" no longer matches the search, so the row leaves the list on screen.
        layout(list);
        assertEquals(0, list.getChildCount());

        // The snackbar's undo action restores the old title and confirms the undo with a toast.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("Zed", favourite("f2").getTitle());
        assertEquals(app.getString(R.string.msg_fav_rename_undo_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteFromDetailRemovesAlertsAndAlarmsClosesAndRenameThenFails() {
        addFavourite("f1", "Hotel", "01012", 0.3, "2-01012-1-4");
        Realm user = Realm.getInstance(RealmConfig.getUserRealm());
        user.beginTransaction();
        // Creates an enabled Monday alert linked to f1, so deleting f1 has an alert and an alarm
        // to clean up.
        Alert alert = user.createObject(Alert.class, "a1");
        alert.setFavorite(favourite("f1"));
        alert.setTime(new Date());
        alert.setMonday(true);
        alert.setEnabled(true);
        user.commitTransaction();
        // Schedules the alarm by alert id through the given Realm. Exactly one alarm must exist
        // before the delete.
        new AlertScheduler(app).scheduleAlertById(user, "a1");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        FavDetailActivity activity = favScreen("f1");
        selectMenu(activity, R.id.toolbar_fav_detail, R.id.action_delete_fav);
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // With an alert linked, the confirm button shows the delete-with-alert label.
        assertEquals(app.getString(R.string.dialog_btn_title_delete_with_alert),
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The delete removes the favourite, its services and its alert from the user Realm.
        assertEquals(0, user.where(Favourite.class).count());
        assertEquals(0, user.where(FavouriteService.class).count());
        assertEquals(0, user.where(Alert.class).count());
        user.close();
        // The alert's alarm is cancelled along with the alert.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // Once the favourite is gone, the detail screen shows the not-exist toast and finishes.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_err_fav_not_exist)));
        assertTrue(activity.isFinishing());

        // Renaming from the finishing screen finds no favourite and toasts the rename failure.
        selectMenu(activity, R.id.toolbar_fav_detail, R.id.action_rename_fav);
        assertEquals(app.getString(R.string.msg_err_fav_rename_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailShowsStopAndLiveArrivalsRefreshedEvery45s() {
        addFavourite("f1", "Home", "84009", 0.3, "14-84009-1-1", "2-84009-1-2");
        FavDetailActivity activity = favScreen("f1");
        View header = activity.findViewById(R.id.float_header_view);
        assertEquals("Home", text(header, R.id.header_view_title));
        assertEquals("Bedok Int (#84009)", text(header, R.id.header_view_subtitle));
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.bus_stop_map);
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands over the map in a callback, so a one-element array carries it out of
        // the lambda.
        mapFragment.getMapAsync(m -> map[0] = m);
        idle();
        assertEquals("Bedok Int", map[0].getMarkers().get(0).getTitle());

        RecyclerView rows = activity.findViewById(R.id.recyclerview_favdetail);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Before any time passes, route 14 has no stored arrival yet.
        assertNull(arrivalTime("14-84009-1-1"));
        // Advancing the main looper by 500 ms lets the first arrival fetch start. idleUntil then
        // waits for row 0 to draw its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestHost.idleUntil(() -> arrivalShown(rows, 0), 10000);
        Date first = arrivalTime("14-84009-1-1");
        // Advancing 45 seconds triggers the periodic refresh, which saves an arrival with a later
        // lastUpdated than the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        TestHost.idleUntil(() -> arrivalTime("14-84009-1-1").after(first), 10000);

        // Tapping a row refreshes that service alone.
        Date second = arrivalTime("2-84009-1-2");
        Date other = arrivalTime("14-84009-1-1");
        row(rows, 1).performClick();
        TestHost.idleUntil(() -> arrivalTime("2-84009-1-2").after(second), 10000);
        // Route 14's timestamp must be unchanged, which shows the tap refreshed only route 2.
        assertEquals(other, arrivalTime("14-84009-1-1"));
    }

    @Test
    public void detailOpensRouteDialogRouteScreenAndStop() {
        addFavourite("f1", "Home", "84009", 0.3, "14-84009-1-1");
        FavDetailActivity activity = favScreen("f1");
        RecyclerView rows = activity.findViewById(R.id.recyclerview_favdetail);
        // The round bus-number view opens the route information dialog, tagged "dialog".
        row(rows, 0).findViewById(R.id.sphere_bus_no).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof BusInfoDialogFragment);

        row(rows, 0).findViewById(R.id.button_navigate_next).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusRouteActivity.class.getName(), route.getComponent().getClassName());
        // For the favourite's route 14-84009-1-1, the route screen gets service "14" and direction
        // 1.
        assertEquals("14", route.getStringExtra("KEY_SERVICENO"));
        assertEquals(1, route.getIntExtra("KEY_DIRECTION", 0));

        selectMenu(activity, R.id.toolbar_fav_detail, R.id.action_goto_busstop);
        // The go-to-stop item opens the stop screen with the favourite's stop code.
        assertEquals("84009", shadowOf(activity).getNextStartedActivity().getStringExtra("KEY_STOPCODE"));
    }

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the screen.
     */
    private ActivityController<BusStopDetailActivity> stopScreen(String stopCode) {
        Intent intent = new Intent(app, BusStopDetailActivity.class).putExtra("KEY_STOPCODE", stopCode);
        ActivityController<BusStopDetailActivity> c = Robolectric.buildActivity(BusStopDetailActivity.class, intent).setup();
        idle();
        return c;
    }

    private FavDetailActivity favScreen(String favId) {
        Intent intent = new Intent(app, FavDetailActivity.class).putExtra("KEY_FAVID", favId);
        FavDetailActivity activity = Robolectric.buildActivity(FavDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's item, then idles so any dialog or
     * started activity exists before the caller checks for it.
     */
    private static void selectMenu(android.app.Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Stores a favourite and one FavouriteService per route id in the user Realm, all in a single
     * transaction.
     */
    private static void addFavourite(String favId, String title, String stopCode, double distance, String... routeIds) {
        Realm user = Realm.getInstance(RealmConfig.getUserRealm());
        user.beginTransaction();
        Favourite fav = user.createObject(Favourite.class, favId);
        fav.setTitle(title);
        fav.setStopCode(stopCode);
        fav.setDistance(distance);
        for (String routeId : routeIds) {
            FavouriteService service = user.createObject(FavouriteService.class);
            service.setFavId(favId);
            service.setRouteId(routeId);
            // The service number is the text before the first "-", so "14-84009-1-1" gives "14".
            service.setServiceNo(routeId.split("-")[0]);
            fav.getServices().add(service);
        }
        user.commitTransaction();
        user.close();
    }

    /** The favourite with this id, or the only one stored when favId is null. */
    private static Favourite favourite(String favId) {
        Realm user = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            // A null id stands for the only favourite, so the count is checked to make sure
            // findFirst cannot pick one of several.
            if (favId == null) assertEquals(1, user.where(Favourite.class).count());
            return favId == null ? user.where(Favourite.class).findFirst() : user.where(Favourite.class).equalTo("favId", favId).findFirst();
        } finally {
            user.close();
        }
    }

    /** The row now bound at the position (a row being redrawn is replaced by its new view). */
    private static View row(RecyclerView list, int position) {
        // The list is laid out first so that holders exist for the asked position.
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null while a route has no arrival record. Otherwise it returns the time the answer
     * was saved, which the tests use to see that a refresh happened.
     */
    private static Date arrivalTime(String routeId) {
        Realm core = Realm.getDefaultInstance();
        try {
            BusRoute route = core.where(BusRoute.class).equalTo("routeId", routeId).findFirst();
            return route.getArrival() == null ? null : route.getArrival().getLastUpdated();
        } finally {
            core.close();
        }
    }

    /**
     * True once a row has drawn an answer: the spinner is no longer visible and either the first
     * next-bus block or the message is shown.
     */
    private static boolean arrivalShown(RecyclerView rows, int position) {
        View row = row(rows, position);
        return row.findViewById(R.id.bus_arrival_time_progress).getVisibility() != View.VISIBLE
                && (row.findViewById(R.id.next_bus_container_1).getVisibility() == View.VISIBLE
                || row.findViewById(R.id.bus_arrival_time_message).getVisibility() == View.VISIBLE);
    }

    /**
     * Measures and lays out at a fixed 1080 by 1920, so lists create and bind their item views
     * before a test looks them up.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
