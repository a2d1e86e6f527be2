/*
 * Robolectric tests of bus arrival alerts: the alert list, the alert creator, the alarms they set,
 * the foreground service that watches arrivals, and boot handling. Each test builds its data
 * straight in the user realm through favourite() and alert(), then drives activities through
 * clicks, menu calls and dialogs. Results are checked through realm counts, the shadow
 * AlarmManager's scheduled alarms, toasts, dialogs and notifications. favourite() must run before
 * alert(), because alert() links the stored favourite by its id. Service tests keep a TestHost in
 * the host field, and tearDown stops it.
 */
package com.selneria.dev.sgbusright;

import static com.selneria.dev.sgbusright.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.receiver.AlarmReceiver;
import com.selneria.dev.sgbusright.service.BusArrivalAlertService;
import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.FavouriteManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import datamall.DataMallServer;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that need a TestHost; the others leave it null.
     */
    private TestHost host;

    @After
    public void tearDown() {
        // The null check lets tests that never built a host finish cleanly.
        if (host != null) host.stop();
    }

    @Test
    public void listShowsAlertsByTimeAndItsTogglesAndDeleteSetOrCancelAlarms() {
        Activity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
        String favId = favourite();
        // The 18:00 alert is stored before the 07:30 one, so the row order checked below proves
        // the list sorts by time, not by insertion.
        alert(favId, at(18, 0), false, 5);
        alert(favId, at(7, 30), false, 5, Calendar.MONDAY, Calendar.FRIDAY);
        RecyclerView list = activity.findViewById(R.id.recyclerview_alertlist);
        idle();
        assertEquals("07:30|Aljunied Stn|Every Mon, Fri", texts(list, 0));
        assertEquals("18:00|Aljunied Stn|Once only", texts(list, 1));

        // Both alerts start disabled; enabling them gives the weekly Mon and Fri alert two alarms
        // and the one-time alert one, three in all.
        list.getChildAt(0).findViewById(R.id.alert_toggle_enable).performClick();
        list.getChildAt(1).findViewById(R.id.alert_toggle_enable).performClick();
        idle();
        assertEquals(3, alarms().size());
        // Reads the first row again only to lay the list out, so that getChildAt returns the
        // rebound rows.
        texts(list, 0);
        // Off cancels the weekly alert's two alarms by their request codes, and only those.
        list.getChildAt(0).findViewById(R.id.alert_toggle_disable).performClick();
        idle();
        assertEquals(1, alarms().size());
        // The alarm that is left belongs to the one-time 18:00 alert, which repeats never and so
        // has interval 0.
        assertEquals(0, alarms().get(0).interval);

        texts(list, 1);
        // A long click opens a menu dialog; its item 0 leads to the delete confirmation checked
        // next.
        list.getChildAt(1).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Delete this alert?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The 07:30 alert remains, but it was switched off above, so no alarm is left at all.
        assertEquals(1, count(null));
        assertTrue(alarms().isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void newAlertNeedsAFavouriteAndFewerThanThreeAlerts() {
        AlertListActivity activity = Robolectric.buildActivity(AlertListActivity.class).setup().get();
        idle();
        // With no alerts stored, the empty cover is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert_empty_cover).getVisibility());
        tapMenu(activity, R.id.action_alert_new);
        // Without a favourite, a dialog titled "No favourites" appears and the creator is not
        // started.
        assertEquals("No favourites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String favId = favourite();
        alert(favId, at(7, 0), true, 5);
        // Two alerts are still under the limit, so the creator starts.
        alert(favId, at(8, 0), true, 5);
        tapMenu(activity, R.id.action_alert_new);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertCreatorActivity.class.getName(), started.getComponent().getClassName());

        // A third alert reaches the limit of three; the menu then shows the limit message and
        // starts nothing.
        alert(favId, at(9, 0), false, 5);
        tapMenu(activity, R.id.action_alert_new);
        assertEquals("You can keep up to 3 alerts. Delete one before creating another.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void creatorSavesNewAlertWithAWeeklyAlarmPerDayAtTheNextOccurrence() {
        String favId = favourite();
        // An empty alert id opens the creator for a new alert, with its defaults: 08:00, trigger 3
        // minutes, duration 5 minutes, once only.
        AlertCreatorActivity activity = creator("");
        assertEquals("08:00|3 minutes|5 minutes|Once only", texts(activity, R.id.alert_clock,
                R.id.alert_trigger_value, R.id.alert_duration_value, R.id.alert_repeat_desc));
        int[] days = {R.id.alert_repeat_sun, R.id.alert_repeat_mon, R.id.alert_repeat_tue,
                R.id.alert_repeat_wed, R.id.alert_repeat_thu, R.id.alert_repeat_fri, R.id.alert_repeat_sat};
        for (int id : days) activity.findViewById(id).performClick();
        assertEquals("Every day", texts(activity, R.id.alert_repeat_desc));
        // Indices 0, 2, 3, 4 and 6 are Sun, Tue, Wed, Thu and Sat; clicking them again turns them
        // off, leaving Mon and Fri.
        for (int i : new int[] {0, 2, 3, 4, 6}) activity.findViewById(days[i]).performClick();
        assertEquals("Every Mon and Fri", texts(activity, R.id.alert_repeat_desc));

        tapMenu(activity, R.id.action_alert_save);
        idle();
        assertEquals("Alert saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(1, count(null));
        List<ScheduledAlarm> set = alarms();
        // Sorting by day of week puts Monday (2) before Friday (6), whatever order AlarmManager
        // returns.
        set.sort(Comparator.comparingInt(alarm -> at(alarm).get(Calendar.DAY_OF_WEEK)));
        assertEquals(2, set.size());
        assertNextOccurrence(set.get(0), Calendar.MONDAY, 8, 0);
        assertNextOccurrence(set.get(1), Calendar.FRIDAY, 8, 0);
    }

    @Test
    public void creatorFollowsTheTwelveHourSettingAndRefusesABadTimeOrADuplicate() {
        String favId = favourite();
        // The stored 08:00 alert makes the creator's default time a duplicate for the same
        // favourite.
        alert(favId, at(8, 0), true, 5);
        // Setting pref_time_format to false selects the 12-hour clock, so the time shows with am
        // or pm and the picker is not in 24-hour view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_format", false).commit();
        AlertCreatorActivity activity = creator("");
        assertEquals("08:00 am", texts(activity, R.id.alert_clock).toLowerCase());
        activity.findViewById(R.id.alert_clock).performClick();
        assertFalse(shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getIs24HourView());

        tapMenu(activity, R.id.action_alert_save);
        idle();
        assertEquals("An alert for this favourite at this time already exists", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.alert_clock)).setText("soon");
        tapMenu(activity, R.id.action_alert_save);
        idle();
        assertEquals("Could not save the alert", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editReplacesTheOldAlarmsAndMenuDeleteCancelsThem() {
        String alertId = alert(favourite(), at(7, 30), true, 10, Calendar.TUESDAY);
        // Scheduling first gives the Tuesday alert its weekly alarm, which the edit must replace.
        new AlertScheduler(app).scheduleEnabledAlerts();
        AlertCreatorActivity activity = creator(alertId);
        assertEquals("07:30|Every Tue|10 minutes", texts(activity, R.id.alert_clock, R.id.alert_repeat_desc, R.id.alert_duration_value));
        // Clicking Tuesday again clears the only repeat day, so the alert becomes one-time.
        activity.findViewById(R.id.alert_repeat_tue).performClick();
        assertEquals("Once only", texts(activity, R.id.alert_repeat_desc));
        tapMenu(activity, R.id.action_alert_save);
        idle();
        assertEquals(1, alarms().size());
        // Day 0 means a one-time alarm: interval 0, firing at the next 07:30 within a day.
        assertNextOccurrence(alarms().get(0), 0, 7, 30);

        activity = creator(alertId);
        // The delete menu item asks for confirmation; confirming removes the alert and its alarm
        // and finishes the creator.
        tapMenu(activity, R.id.action_alert_delete);
        assertEquals("Delete alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count(null));
        assertTrue(alarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmStartsTheServiceWhichNotifiesPerFavouriteUntilStopped() throws Exception {
        host = new TestHost().startAtHour(12);
        String favId = favourite();
        // A 5-minute watch keeps the service running for the checks below.
        ServiceController<BusArrivalAlertService> service = startDueAlert(favId, 5);
        assertEquals("Watching bus arrivals for your alert", foregroundText(service));
        Notification posted = notification(favId);
        assertEquals("Aljunied Stn", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(3, lines.length);
        assertTrue(lines[0].toString(), lines[0].toString().matches("2  \\[.+]"));
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString().endsWith("within 3 minutes"));
        // While watching, the one-time alert is flagged active and no longer enabled.
        assertEquals(1, count("active"));
        assertEquals(0, count("enable"));

        serviceDialogItem(0);
        String shown = "";
        // Drains every started activity and joins their short class names, because the list
        // activity need not be the only one started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) shown += next.getComponent().getShortClassName();
        assertTrue(shown, shown.contains(".AlertListActivity"));
        serviceDialogItem(1);
        // Dialog item 1 sends the stop intent; the foreground notification's Stop action must
        // carry the same action.
        Intent stop = startedAlertService();
        Notification.Action action = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Stop", action.title.toString());
        assertEquals(shadowOf(action.actionIntent).getSavedIntent().getAction(), stop.getAction());
        // Start id 2 follows the first start (id 1); stopping clears the active flag, and after
        // destroy the notification tagged with the favourite id and id 1 is gone.
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(0, count("active"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(shadowOf(notificationManager()).getNotification(favId, 1));
    }

    @Test
    public void failedRequestShowsTheErrorTextUntilTheNextSuccess() throws Exception {
        File data = new File("src/main/assets/preload_data.realm");
        DataMallServer server = new DataMallServer(data);
        // Port 0 lets the server pick a free port; stopping it right away makes every request to
        // that port fail.
        int port = server.start(0);
        server.stop();
        // The service reads its server URL from this system property, so requests go to the dead
        // port.
        System.setProperty("sgbusright.server.url", "http://127.0.0.1:" + port);
        host = new TestHost();
        host.bindRestService();
        String favId = favourite();
        ServiceController<BusArrivalAlertService> service = startDueAlert(favId, 5);
        // Waits up to 20 seconds for the error text; no arrival notification is posted while
        // requests fail.
        TestHost.idleUntil(() -> "Could not get bus arrival times".equals(foregroundText(service)), 20000);
        assertNull(shadowOf(notificationManager()).getNotification(favId, 1));

        server = new DataMallServer(data);
        // Restarts the server on the same port, so the URL set above works again.
        server.start(port);
        try {
            // Idling the main looper for 30 seconds lets the service request again and succeed,
            // which posts the notification and brings back the normal text.
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
            notification(favId);
            assertEquals("Watching bus arrivals for your alert", foregroundText(service));
        } finally {
            server.stop();
        }
    }

    @Test
    public void monitoredAlertExpiresAndTheServiceStopsItself() throws Exception {
        host = new TestHost().startAtHour(12);
        // A duration of 0 minutes ends the watch as soon as it starts.
        ServiceController<BusArrivalAlertService> service = startDueAlert(favourite(), 0);
        // Idles in 30-second steps, at most three times (90 seconds), and stops early once the
        // service has stopped itself.
        for (int i = 0; i < 3 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, count("active"));
    }

    @Test
    public void bootClearsActiveAlertsAndSchedulesTheEnabledOnes() {
        String favId = favourite();
        String monitored = alert(favId, at(7, 30), true, 5, Calendar.MONDAY);
        alert(favId, at(9, 0), true, 5);
        alert(favId, at(10, 0), false, 5, Calendar.FRIDAY);
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            // Marks the Monday alert as active, as if the service were watching it when the device
            // rebooted.
            realm.executeTransaction(r -> r.where(Alert.class).equalTo("alertId", monitored).findFirst().setActive(true));
        } finally {
            realm.close();
        }
        // Boot clears every active flag and schedules the two enabled alerts: one weekly Monday
        // alarm plus one for 09:00. The disabled Friday alert gets none, and no service starts.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, count("active"));
        assertEquals(2, alarms().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Stores a one-time alert due this minute and starts the service as its alarm does. */
    private ServiceController<BusArrivalAlertService> startDueAlert(String favId, int duration) throws Exception {
        while (Calendar.getInstance().get(Calendar.SECOND) > 45) Thread.sleep(500);
        alert(favId, AlertScheduler.getBaseTime(), true, duration);
        // The receiver, given an empty intent, starts the service for the due alert; that start
        // intent is then run through a ServiceController with start id 1.
        new AlarmReceiver().onReceive(app, new Intent());
        return Robolectric.buildService(BusArrivalAlertService.class, startedAlertService()).create().startCommand(0, 1);
    }

    /** The next start request for the alert service (RoboSpice starts RestService too). */
    private Intent startedAlertService() {
        // Skips every other started service until the alert service is found; running out fails
        // the test.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(BusArrivalAlertService.class.getName())) return intent;
        }
        throw new AssertionError("BusArrivalAlertService was not started");
    }

    /** Taps an entry of the service's dialog ("View alerts", "Stop"). */
    private void serviceDialogItem(int position) {
        // Building the dialog activity shows its list dialog, whose item is then clicked by
        // position.
        Robolectric.buildActivity(AlertServiceDialogActivity.class).setup();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, position, position);
    }

    private Notification notification(String favId) {
        // Waits up to 10 seconds for the notification tagged with the favourite id and id 1.
        TestHost.idleUntil(() -> shadowOf(notificationManager()).getNotification(favId, 1) != null, 10000);
        return shadowOf(notificationManager()).getNotification(favId, 1);
    }

    private String foregroundText(ServiceController<BusArrivalAlertService> service) {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Gives null before any foreground notification exists, so the idleUntil checks can
        // compare it without failing.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Calendar at(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return at;
    }

    /** A weekly alarm (on day) or a one-time one (day 0) fires at the next such time after now. */
    private void assertNextOccurrence(ScheduledAlarm alarm, int day, int hour, int minute) {
        long now = System.currentTimeMillis();
        // The span is one day for a one-time alarm and one week for a weekly one; the trigger must
        // fall after now and within the span, for example the next Monday 08:00 within seven days.
        long span = day == 0 ? AlarmManager.INTERVAL_DAY : 7 * AlarmManager.INTERVAL_DAY;
        assertEquals(day == 0 ? 0 : span, alarm.interval);
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + span);
        // Compares as "hour:minute" without padding, so 08:00 is expected as "8:0".
        assertEquals(hour + ":" + minute, at(alarm).get(Calendar.HOUR_OF_DAY) + ":" + at(alarm).get(Calendar.MINUTE));
        if (day != 0) assertEquals(day, at(alarm).get(Calendar.DAY_OF_WEEK));
    }

    private AlertCreatorActivity creator(String alertId) {
        // KEY_ALARMID carries the alert to edit; an empty string asks for a new alert.
        Intent intent = new Intent(app, AlertCreatorActivity.class).putExtra("KEY_ALARMID", alertId);
        AlertCreatorActivity activity = Robolectric.buildActivity(AlertCreatorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void tapMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_alert_list);
        // Calls onOptionsItemSelected directly with the toolbar's menu item rather than clicking a
        // view; both alert activities are looked up by toolbar_alert_list.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
    }

    private String texts(Activity activity, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) texts.append('|').append(((TextView) activity.findViewById(id)).getText());
        // Drops the leading '|', so at least one id must be passed.
        return texts.substring(1);
    }

    /** Lays the list out and reads a row's time, favourite and repeat texts. */
    private String texts(RecyclerView list, int row) {
        // Its result is unused; the call only lays out the rows.
        MainActivityTest.firstText(list, R.id.alert_clock);
        View item = list.getChildAt(row);
        return ((TextView) item.findViewById(R.id.alert_clock)).getText() + "|"
                + ((TextView) item.findViewById(R.id.alert_fav_title)).getText() + "|"
                + ((TextView) item.findViewById(R.id.alert_repeat)).getText();
    }

    /** Adds a favourite for Aljunied Stn with its three services, as the stop screen does. */
    private String favourite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses a plain Activity as the context and passes an empty service array.
        new FavouriteManager(activity).createFavourite("80271", new String[0]);
        idle();
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            // Reads back the id by stop code 80271; each test stores at most one favourite, so
            // findFirst picks that one.
            return realm.where(Favourite.class).equalTo("stopCode", "80271").findFirst().getFavId();
        } finally {
            realm.close();
        }
    }

    private Date at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // Starts from the scheduler's base time and replaces only hour and minute; every other
        // field keeps the base value.
        time.setTime(AlertScheduler.getBaseTime());
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.getTime();
    }

    /** Stores an alert (trigger 3 minutes) repeating on the given Calendar days, none for once. */
    private String alert(String favId, Date time, boolean enabled, int duration, int... days) {
        // The id comes from the time in milliseconds, so two alerts at the same time in one test
        // would share a primary key.
        String id = "alert-" + time.getTime();
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            realm.executeTransaction(r -> {
                Alert alert = r.createObject(Alert.class, id);
                alert.setFavorite(r.where(Favourite.class).equalTo("favId", favId).findFirst());
                alert.setTime(time);
                alert.setTriggerMinutes(3);
                alert.setDurationMinutes(duration);
                alert.setEnabled(enabled);
                // Only Monday, Tuesday and Friday flags are set; any other day passed is ignored.
                // The OR keeps flags set by earlier days, so MONDAY, FRIDAY sets both.
                for (int day : days) {
                    alert.setMonday(alert.isMonday() || day == Calendar.MONDAY);
                    alert.setTuesday(alert.isTuesday() || day == Calendar.TUESDAY);
                    alert.setFriday(alert.isFriday() || day == Calendar.FRIDAY);
                }
            });
        } finally {
            realm.close();
        }
        return id;
    }

    /** Counts the stored alerts, or those whose boolean field is true. */
    private long count(String field) {
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            // A null field counts every alert; otherwise only those whose named boolean field,
            // such as active, is true.
            return field == null ? realm.where(Alert.class).count() : realm.where(Alert.class).equalTo(field, true).count();
        } finally {
            realm.close();
        }
    }
}
