/*
 * Robolectric tests of the settings screen opened from the main menu, of how its time-format and
 * wheelchair switches change other screens, and of the about screen. They also cover the push
 * message service, token refresh logging and the ad banners on four screens. addFavourite writes
 * favourites and alerts straight into the user Realm, and setPref writes into the default shared
 * preferences. The screens are built fresh afterwards so they read the new values. Helpers lay out
 * lists before reading rows, as rows only exist after layout.
 */
package com.selneria.dev.sgbusright;

import static com.selneria.dev.sgbusright.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.service.MyFirebaseInstanceIDService;
import com.selneria.dev.sgbusright.service.MyFirebaseMessagingService;
import com.selneria.dev.sgbusright.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.Collections;

import io.realm.Realm;

/** Settings, the about screen, push messages and the ad banners. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Test
    public void settingsFromMainMenuToggleBothSwitches() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                openFromMainMenu(R.id.action_settings, SettingsActivity.class)).setup().get();
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        Application app = RuntimeEnvironment.getApplication();
        // Both switches start on; one click on each of the two rows turns each off.
        assertTrue(AppPrefs.isTimeFormat(app) && AppPrefs.isDisplayWabIcon(app));

        ListView list = settings.getListView();
        assertEquals(2, list.getCount());
        for (int i = 0; i < 2; i++) {
            // getView builds the row view that performItemClick passes on, as a tap on that row
            // would.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        assertFalse(AppPrefs.isTimeFormat(app) || AppPrefs.isDisplayWabIcon(app));

        // Home in the action bar finishes the screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void timeFormatSettingChangesAlertTimes() {
        addFavourite(19, 30);
        assertEquals("19:30", alertListTime());

        // Written before the alert list is built again, so the new screen reads the 12-hour
        // setting and 19:30 becomes 07:30 pm.
        setPref("pref_time_format", false);
        assertEquals("07:30 pm", alertListTime());
    }

    @Test
    public void wheelchairSettingHidesSignsOnStopScreen() throws Exception {
        TestHost host = new TestHost().startAtHour(12);
        try {
            int shown = wheelchairSignsAtStop("01013");
            // Stop 01013 must show at least one sign first, or the zero after the switch would
            // prove nothing.
            assertTrue("no WAB bus shown", shown > 0);
            setPref("pref_display_wab_icon", false);
            assertEquals(0, wheelchairSignsAtStop("01013"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aboutShowsVersionDateCountsAndOpensPage() throws Exception {
        // One favourite, so the about screen's favourite count reads 1.
        addFavourite(8, 0);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                openFromMainMenu(R.id.action_about, AboutActivity.class)).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The package's version name is checked so the shown version text can be compared with the
        // real one.
        assertEquals("1.4.1", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        assertEquals("Version 1.4.1", text(about, R.id.about_version));
        assertEquals("Bus data updated: March 22, 2018", text(about, R.id.about_bus_data_updated));
        assertEquals("4", text(about, R.id.about_total_buses));
        assertEquals("12", text(about, R.id.about_total_bus_stops));
        assertEquals("1", text(about, R.id.about_total_favs));

        // Without the other app installed, the button opens the page over https.
        about.findViewById(R.id.fab).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());

        // Installing that package switches the button to the fb link form.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        about.findViewById(R.id.fab).performClick();
        assertEquals("fb", shadowOf(about).getNextStartedActivity().getData().getScheme());
        // Each of the two taps logs the page-visit event once, counted from the captured log lines
        // under the analytics tag.
        long visits = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.contains("visit_fbpage")).count();
        assertEquals(2, visits);
    }

    @Test
    public void pushMessageNotifiesAndOpensMainOrItsUrl() {
        // create runs the service's onCreate; messages are then fed in directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        // A message with a title and body posts notification 0 on its own channel, creating that
        // channel, and a tap opens the main screen.
        service.onMessageReceived(new RemoteMessage("sender", "Service news", "Bus 2 diverted", null));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("firebase_notification", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("firebase_notification"));
        assertEquals("Service news", shadowOf(notification).getContentTitle());
        assertEquals("Bus 2 diverted", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // A second message reuses notification id 0 and replaces the first; its open_url value
        // turns the tap into a view of that address.
        service.onMessageReceived(new RemoteMessage("sender", "News", "Read more",
                Collections.singletonMap("open_url", "https://example.com/news")));
        tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/news", tap.getDataString());

        // A message with a data payload only has nothing to show.
        service.onMessageReceived(new RemoteMessage("sender", null, null, Collections.singletonMap("open_url", "https://example.com")));
        // Two notifications were posted and the second replaced the first, and the data-only
        // message added none, so one remains.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void tokenRefreshIsLogged() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The logged line must carry the same token FirebaseInstanceId returns.
        assertTrue(ShadowLog.getLogsForTag("FirebaseIDService").stream().anyMatch(
                l -> l.msg.equals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken())));
    }

    @Test
    public void adBannersHideWithoutAdAndAreReleasedOnClose() throws Exception {
        TestHost host = new TestHost().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // One screen of each kind that holds a banner container. The favourite one needs
            // addFavourite, which can run only once per test: its ids are fixed, and Realm refuses
            // a second object with the same primary key.
            Intent[] screens = {
                new Intent(app, AlertListActivity.class),
                new Intent(app, BusRouteActivity.class).putExtra("KEY_SERVICENO", "10").putExtra("KEY_DIRECTION", 1),
                new Intent(app, BusStopDetailActivity.class).putExtra("KEY_STOPCODE", "01013"),
                new Intent(app, FavDetailActivity.class).putExtra("KEY_FAVID", addFavourite(8, 0)),
            };
            for (Intent intent : screens) {
                @SuppressWarnings("unchecked")
                ActivityController<Activity> screen = Robolectric.buildActivity(
                        (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
                idle();
                AdView banner = (AdView) ((ViewGroup) screen.get().findViewById(R.id.adViewContainer)).getChildAt(0);
                // No ad loads in the test, so each banner must be hidden; the short class name
                // labels which screen failed.
                assertEquals(intent.getComponent().getShortClassName(), View.GONE, banner.getVisibility());

                // After destroy the banner is shown and asked to load again; staying visible means
                // nothing from the destroyed screen hides it any more.
                screen.pause().stop().destroy();
                banner.setVisibility(View.VISIBLE);
                banner.loadAd();
                idle();
                assertEquals("released banner still asks for ads", View.VISIBLE, banner.getVisibility());
            }
        } finally {
            host.stop();
        }
    }

    /** Picks the main menu item and returns the intent it started. */
    private static Intent openFromMainMenu(int itemId, Class<?> expected) {
        // Builds a fresh main screen and selects the toolbar item through onOptionsItemSelected;
        // the intent it started must target the expected class before it is returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(itemId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A favourite at stop 01013 with one alert at the given time; returns the favourite's id. */
    private static String addFavourite(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // Only hour and minute matter to the checks, so the date is fixed.
        time.set(2000, Calendar.FEBRUARY, 1, hour, minute, 0);
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            realm.executeTransaction(r -> {
                // Fixed primary keys fav1 and alert1: a second call in one test would clash.
                Favourite fav = r.createObject(Favourite.class, "fav1");
                fav.setTitle("Home");
                fav.setStopCode("01013");
                Alert alert = r.createObject(Alert.class, "alert1");
                alert.setTime(time.getTime());
                alert.setFavorite(fav);
            });
        } finally {
            realm.close();
        }
        return "fav1";
    }

    private static void setPref(String key, boolean value) {
        // commit writes synchronously, so a screen built right after reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, value).commit();
    }

    private static String alertListTime() {
        Activity list = Robolectric.buildActivity(AlertListActivity.class).setup().get();
        idle();
        // Reads the clock text of the first alert row.
        return MainActivityTest.firstText(list.findViewById(R.id.recyclerview_alertlist), R.id.alert_clock);
    }

    /** Opens the stop screen, taps reload, waits for the arrivals and counts the wheelchair signs shown. */
    private static int wheelchairSignsAtStop(String stopCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStopDetailActivity.class)
                .putExtra("KEY_STOPCODE", stopCode);
        Activity stop = Robolectric.buildActivity(BusStopDetailActivity.class, intent).setup().get();
        RecyclerView list = stop.findViewById(R.id.recyclerview_busstopdetail);
        // The reload tap asks for arrivals; the wait ends once any row shows its first next-bus
        // container, with 10000 as its limit.
        stop.findViewById(R.id.fab_reload_all).performClick();
        TestHost.idleUntil(() -> count(list, R.id.next_bus_container_1) > 0, 10000);
        // Each row has three sign views, one per next bus, and all three are counted.
        return count(list, R.id.next_bus_handicap_sign_1) + count(list, R.id.next_bus_handicap_sign_2)
                + count(list, R.id.next_bus_handicap_sign_3);
    }

    /** Lays the list out at a phone's size and counts its rows whose view {@code id} shows. */
    private static int count(RecyclerView list, int id) {
        // Only rows attached by this layout are counted, so rows below the 1920-pixel height are
        // left out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            shown += list.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
