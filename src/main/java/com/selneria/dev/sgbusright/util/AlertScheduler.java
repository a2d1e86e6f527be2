/*
 * Schedules, cancels and deletes the system alarms behind saved bus alerts, and offers small time
 * and dialog helpers. scheduleAlertTimes turns an alert's day flags and time of day into one
 * weekly alarm per ticked day or a single one-time alarm. Each alarm is aimed at AlarmReceiver and
 * told apart only by the request code from requestCodeFor, and cancelAlert rebuilds the same codes
 * to remove them. Deletion runs from confirmDelete to deleteAlertsById, whose background
 * transaction cancels alarms before removing rows and reports to the listener, while
 * cancelDeletion can stop it as long as deleteTask is pending. Time strings are parsed in the
 * user's 12 or 24 hour format and pinned to a placeholder date, so only the time of day matters.
 */
package com.selneria.dev.sgbusright.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.receiver.AlarmReceiver;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * To manage user alerts and alarms.
 */
public class AlertScheduler {
    /**
     * Shared through getTimeFormat and getTwelveHourFormat. For example, 19:30 is written "07:30
     * PM" by this format and "19:30" by the one below, and the fixed UK locale keeps the AM/PM
     * text independent of the device language.
     */
    private static final SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mm a", Locale.UK);
    private static final SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH:mm", Locale.UK);

    private Context context;
    /**
     * Told how an asynchronous deletion ended; when it is null, results are only logged.
     */
    private AlertDeleteListener listener;
    /**
     * Filled on first use by getAlarmManager.
     */
    private AlarmManager alarmManager;
    /**
     * Set by deleteAlertsById and cleared by either transaction callback or by cancelDeletion, so
     * a non-null value means a deletion is still pending.
     */
    private RealmAsyncTask deleteTask;

    public AlertScheduler(Context context) {
        this.context = context;
    }

    /**
     * All alarms send the same intent to AlarmReceiver, so this code alone tells them apart.
     * Example: alert "a1" on Calendar.MONDAY (2) at 07:30 hashes "a1|2|07:30". Weekly days are 1
     * to 7 and one-time alarms use 0, so the two kinds never share a string. Cancelling must
     * rebuild the same string, so day and time must be the ones used when scheduling. The time is
     * always written as 24 hour text, so codes do not change with the user's 12 or 24 hour
     * setting, and with a formatter of its own, since this also runs on transaction threads.
     */
    private int requestCodeFor(String alertId, int day, Date time) {
        String identifier = alertId + "|" + day + "|" + new SimpleDateFormat("HH:mm", Locale.UK).format(time);
        return identifier.hashCode();
    }

    /**
     * Parses with the current user format and keeps only the time of day. Day, month and year are
     * forced to the same placeholder values as getBaseTime, and seconds and milliseconds to zero,
     * so parsed times compare by clock time alone. With the 12 hour format, "07:30 PM" gives
     * 19:30. Returns null after logging when the text does not match the format.
     */
    public static Calendar parseTimeToCalendar(Context context, String time) {
        try {
            Calendar result = Calendar.getInstance();
            result.setTime(getTimeFormat(context).parse(time));

            // Reset date components to fixed placeholder values
            result.set(Calendar.DATE, 1);
            result.set(Calendar.MONTH, 1); // Note: December is denoted as 11 not 12 since it's a zero-based system
            result.set(Calendar.YEAR, 2000); // Note: Used as placeholder
            result.set(Calendar.SECOND, 0);
            result.set(Calendar.MILLISECOND, 0);

            return result;
        } catch (ParseException ex) {
            Log.e("AlertController", "Invalid Time for Alert");
        }

        return null;
    }

    /**
     * Rebuilds a PendingIntent with the same target and request code used when scheduling, so
     * AlarmManager can match and remove that alarm; a code with no alarm behind it removes
     * nothing.
     */
    private void cancelAlarm(int requestCode) {
        Log.d("AlertController", "Cancelling alarm...");
        Log.d("AlertController", "Request Code:" + requestCode);

        AlarmManager alarmManager = getAlarmManager();

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(operation);
    }

    /**
     * Fires once at startTime's time of day: today if that is still ahead, else tomorrow. Example:
     * with startTime 07:30 and now 08:00, now is not before 07:30, so the alarm moves to 07:30 the
     * next day. The clone keeps the caller's Calendar unchanged.
     */
    private void scheduleOneTimeAlarm(int requestCode, Calendar startTime) {
        Calendar scheduledTime = (Calendar) startTime.clone();
        if (!Calendar.getInstance().before(scheduledTime)) {
            scheduledTime.add(Calendar.DATE, 1);
        }

        Log.d("AlertController", "Scheduling one time alarm...");
        Log.d("AlertController", "Request Code:" + requestCode +
                " | Start Time:" + scheduledTime.getTime());

        AlarmManager alarmManager = getAlarmManager();

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall clock time and wakes the device, and setting an alarm again for a
        // matching PendingIntent replaces the earlier one instead of adding a second.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), operation);
    }

    /**
     * Moves the clone to the given weekday within its current calendar week, and one week on if
     * that moment is not after now. Example: called on Wednesday for Calendar.MONDAY at 07:30,
     * this week's Monday has passed, so the first alarm is next Monday at 07:30. Cloning matters
     * because scheduleAlertTimes passes the same startTime for every weekday.
     */
    private void scheduleWeeklyAlarm(int requestCode, Calendar startTime, int dayOfWeek) {
        Calendar scheduledTime = (Calendar) startTime.clone();
        scheduledTime.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        if (!Calendar.getInstance().before(scheduledTime)) {
            scheduledTime.add(Calendar.DATE, 7);
        }

        Log.d("AlertController", "Scheduling weekly alarm...");
        Log.d("AlertController", "Request Code:" + requestCode +
                " | Start Time:" + scheduledTime.getTime());

        AlarmManager alarmManager = getAlarmManager();
        final long TIME_PERIOD = AlarmManager.INTERVAL_DAY * 7; // 7 days

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeats every seven days from the first trigger, with one such alarm per ticked weekday.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(),
                TIME_PERIOD, operation);
    }

    public static void showNoFavouriteDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_alert_no_fav)
                .setMessage(context.getResources().getString(R.string.dialog_msg_alert_no_fav))
                .setPositiveButton(R.string.dialog_btn_title_ok, null)
                .show();
    }

    /**
     * Returns 24 hour when AppPrefs.isTimeFormat is true, else 12 hour; this choice decides which
     * strings parseTimeToCalendar accepts.
     */
    public static SimpleDateFormat getTimeFormat(Context context) {
        return AppPrefs.isTimeFormat(context) ? twentyFourHourFormat : twelveHourFormat;
    }

    /**
     * Any ticked weekday gives weekly alarms, one per ticked day, and no ticked day gives one
     * one-time alarm. startTime is today with the alert's hour and minute and zero seconds, so
     * only the clock time is taken from the stored Date. Example: an alert at 07:30 with Monday
     * and Friday ticked gets two weekly alarms, coded from "id|2|07:30" and "id|6|07:30".
     */
    private void scheduleAlertTimes(Alert alert) {
        boolean repeats = alert.isSunday() || alert.isMonday() || alert.isTuesday() || alert.isWednesday()
                || alert.isThursday() || alert.isFriday() || alert.isSaturday();

        Calendar base = Calendar.getInstance();
        base.setTime(alert.getTime());

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY));
        startTime.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
        startTime.set(Calendar.SECOND, 0);

        if (repeats) {
            if (alert.isSunday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.SUNDAY, alert.getTime()),
                        startTime, Calendar.SUNDAY);
            }

            if (alert.isMonday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.MONDAY, alert.getTime()),
                        startTime, Calendar.MONDAY);
            }

            if (alert.isTuesday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.TUESDAY, alert.getTime()),
                        startTime, Calendar.TUESDAY);
            }

            if (alert.isWednesday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.WEDNESDAY, alert.getTime()),
                        startTime, Calendar.WEDNESDAY);
            }

            if (alert.isThursday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.THURSDAY, alert.getTime()),
                        startTime, Calendar.THURSDAY);
            }

            if (alert.isFriday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.FRIDAY, alert.getTime()),
                        startTime, Calendar.FRIDAY);
            }

            if (alert.isSaturday()) {
                scheduleWeeklyAlarm(requestCodeFor(alert.getAlertId(), Calendar.SATURDAY, alert.getTime()),
                        startTime, Calendar.SATURDAY);
            }
        } else {
            int scheduledDate = 0; // Dummy day for one time scheduling
            scheduleOneTimeAlarm(requestCodeFor(alert.getAlertId(), scheduledDate, alert.getTime()), startTime);
        }
    }

    /**
     * True when at least one alert links to the favourite with this id, found through the fav
     * link; the Realm is closed in finally even if the query throws.
     */
    public static boolean hasFavourite(String favId) {
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            return realm.where(Alert.class)
                    .equalTo("fav.favId", favId)
                    .count() > 0;
        } finally {
            realm.close();
        }
    }

    public static SimpleDateFormat getTwelveHourFormat() {
        return twelveHourFormat;
    }

    /**
     * Current time of day on the same placeholder date that parseTimeToCalendar uses, with seconds
     * and milliseconds cleared, so it compares directly with parsed alert times.
     */
    public static Date getBaseTime() {
        // Dummy date used just to keep time value
        Calendar result = Calendar.getInstance();

        // Reset date components to fixed placeholder values
        result.set(Calendar.DATE, 1);
        result.set(Calendar.MONTH, 1); // Note: December is denoted as 11 not 12 since it's a zero-based system
        result.set(Calendar.YEAR, 2000); // Note: Used as placeholder
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);

        return result.getTime();
    }

    /**
     * Counts every stored alert, enabled or not: two stored gives true, three gives false.
     */
    public static boolean isBelowLimit() {
        return countAlerts() < 3;
    }

    /**
     * Runs the delete as an asynchronous Realm transaction behind a progress dialog. The
     * transaction works in its own backgroundRealm, so the local Realm only starts it and is
     * closed straight away. deleteTask is kept so cancelDeletion can cancel it.
     */
    private void deleteAlertsById(final String alertId) {
        final ProgressDialog dialog = showDeleteProgress();

        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            deleteTask = realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm backgroundRealm) {
                    RealmResults items = backgroundRealm.where(Alert.class)
                            .equalTo("alertId", alertId)
                            .findAll();

                    for (Alert item : (RealmResults<Alert>) items) {
                        // Cancel the alarms of enabled alerts before they are deleted
                        if (item.isEnabled()) {
                            // cancelAlert cancels the alarm for each of this alert's days. Here
                            // it runs on the transaction's background thread.
                            cancelAlert(item);
                        }
                    }

                    // Rows are removed only after the loop, because a deleted Realm object can no
                    // longer be read and its alarm codes could not then be rebuilt.
                    items.deleteAllFromRealm();
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Success callback
                    dialog.dismiss();
                    // Clearing the handle turns a later cancelDeletion into a no-op.
                    deleteTask = null;

                    if (listener != null) {
                        listener.onDeleteSucceeded();
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable ex) {
                    // Error callback
                    dialog.dismiss();

                    Log.e("SGBusRight", "Failed to delete alert. " + ex.getMessage());
                    deleteTask = null;

                    if (listener != null) {
                        listener.onDeleteFailed();
                    }
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Indeterminate spinner with no title, dismissed only by the transaction callbacks.
     */
    private ProgressDialog showDeleteProgress() {
        return ProgressDialog.show(context, null,
                context.getString(R.string.progress_msg_fav_deleting), true);
    }

    private static long countAlerts() {
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            return realm.where(Alert.class)
                    .count();
        } finally {
            realm.close();
        }
    }

    /**
     * Looks up the system alarm service on first use and reuses it afterwards.
     */
    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }

    /**
     * Acts only while a deletion is pending and not yet cancelled; it then drops the handle and
     * sends onDeleteCancelled, which nothing else in this class sends.
     */
    public void cancelDeletion() {
        if (deleteTask != null && !deleteTask.isCancelled()) {
            deleteTask.cancel();
            deleteTask = null;

            Log.i("SGBusRight", "Alert deletion has been cancelled.");

            if (listener != null) {
                listener.onDeleteCancelled();
            }
        }
    }

    public void setListener(AlertDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Mirrors scheduleAlertTimes: the same day-flag test chooses the weekly codes or the single
     * code with day 0, each rebuilt from the alert's current id, days and time. It is also called
     * on deleteAlertsById's background thread.
     */
    public final void cancelAlert(Alert alert) {
        boolean repeats = alert.isSunday() || alert.isMonday() || alert.isTuesday() || alert.isWednesday()
                || alert.isThursday() || alert.isFriday() || alert.isSaturday();

        if (repeats) {
            if (alert.isSunday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.SUNDAY, alert.getTime()));
            }

            if (alert.isMonday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.MONDAY, alert.getTime()));
            }

            if (alert.isTuesday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.TUESDAY, alert.getTime()));
            }

            if (alert.isWednesday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.WEDNESDAY, alert.getTime()));
            }

            if (alert.isThursday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.THURSDAY, alert.getTime()));
            }

            if (alert.isFriday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.FRIDAY, alert.getTime()));
            }

            if (alert.isSaturday()) {
                cancelAlarm(requestCodeFor(alert.getAlertId(), Calendar.SATURDAY, alert.getTime()));
            }
        } else {
            int scheduledDate = 0; // Dummy day for one time scheduling
            cancelAlarm(requestCodeFor(alert.getAlertId(), scheduledDate, alert.getTime()));
        }
    }

    /**
     * Uses the caller's Realm and leaves closing it to the caller. A missing, invalidated or
     * disabled alert is skipped without an alarm or an error.
     */
    public void scheduleAlertById(Realm realm, final String alertId) {
        Alert alert = realm.where(Alert.class)
                .equalTo("alertId", alertId)
                .findFirst();

        if (alert != null && alert.isValid() && alert.isEnabled()) {
            scheduleAlertTimes(alert);
        }
    }

    /**
     * Deletion starts only from the positive button; the negative button just closes the dialog.
     */
    public void confirmDelete(final String alertId) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_alert_delete)
                .setMessage(context.getResources().getString(R.string.dialog_msg_alert_delete_confirmation))
                .setPositiveButton(R.string.dialog_btn_title_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int witch) {
                        deleteAlertsById(alertId);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_title_cancel, null)
                .show();
    }

    /**
     * Gives the same result as parseTimeToCalendar, as a Date, or null when the text does not
     * match the user's time format.
     */
    public Date parseTime(String time) {
        Calendar temp = parseTimeToCalendar(context, time);
        return temp != null ? temp.getTime() : null;
    }

    /**
     * Clears the active flag on every active alert in one synchronous transaction, leaving
     * scheduled alarms untouched.
     */
    public void deactivateAll() {
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm backgroundRealm) {
                    RealmResults list = backgroundRealm.where(Alert.class)
                            .equalTo("active", true)
                            .findAll();

                    Log.d("AlertController", "Deactivating " + list.size() + " active Alert(s)...");

                    // Walks from the last index down, so the indices still to visit stay valid
                    // even if the live results shrink as items stop matching.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        Alert alert = (Alert) list.get(i);
                        alert.setActive(false);
                    }
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Schedules every alert that is enabled and not active. The loop stays inside try because the
     * results cannot be read once the Realm is closed.
     */
    public void scheduleEnabledAlerts() {
        Realm realm = Realm.getInstance(RealmConfig.getUserRealm());

        try {
            RealmResults list = realm.where(Alert.class)
                    .equalTo("enable", true)
                    .equalTo("active", false)
                    .findAll();

            Log.d("AlertController", "Scheduling " + list.size() + " enabled Alert(s).");

            for (Alert alert : (RealmResults<Alert>) list) {
                scheduleAlertTimes(alert);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Success and failure come from the transaction callbacks of deleteAlertsById, and
     * cancellation only from cancelDeletion.
     */
    public interface AlertDeleteListener {
        void onDeleteSucceeded();
        void onDeleteFailed();
        void onDeleteCancelled();
    }
}
