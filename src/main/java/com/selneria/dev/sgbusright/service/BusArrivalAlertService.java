/*
 * Runs a foreground service that watches scheduled bus arrival alerts and keeps one live arrival
 * notification per favourite stop. onStartCommand puts the service in the foreground and posts
 * pollTask to the handler. Every 30 seconds pollTask loads due alerts from the user Realm into
 * alertQueue, drops expired ones and sends a RoboSpice arrival request for each alert. Each
 * AlertArrivalListener turns its response into an inbox-style notification tagged with the stop's
 * favourite id, using route data from the default Realm and the shared BusArrivalTracker. When the
 * queue empties or the stop action arrives, stopMonitoring marks the remaining alerts inactive and
 * stops the service, and onDestroy then releases the spice manager, the notifications and both
 * Realms.
 */
package com.selneria.dev.sgbusright.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.selneria.dev.sgbusright.AlertListActivity;
import com.selneria.dev.sgbusright.AlertServiceDialogActivity;
import com.selneria.dev.sgbusright.FavDetailActivity;
import com.selneria.dev.sgbusright.MainActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.rest.model.BusArrival;
import com.selneria.dev.sgbusright.rest.network.BusArrivalRequestListener;
import com.selneria.dev.sgbusright.rest.network.BusArrivalSpiceRequest;
import com.selneria.dev.sgbusright.rest.service.RestService;
import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.BusArrivalFormatter;
import com.selneria.dev.sgbusright.util.BusArrivalTracker;
import com.selneria.dev.sgbusright.util.BusArrivalTracker.ArrivalTiming;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.util.NotificationHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.octo.android.robospice.SpiceManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BusArrivalAlertService extends Service {

    private static final String TAG = "BusArrivalAlertService";

    /**
     * Id of the foreground status notification. The error and recovery paths replace its text by
     * calling startForeground again with this same id.
     */
    private static final int NOTIFICATION_ID_STOP = 1001;
    /**
     * Paired with each stop's favourite id as the notification tag, so each stop keeps a single
     * arrival notification that later polls overwrite.
     */
    private static final int NOTIFICATION_ID_ALERT = 1;
    /**
     * Request code for the status notification's content intent. Per-stop notifications take their
     * request codes from NotificationIdMapper instead.
     */
    private static final int PENDING_INTENT_ID = 100001;
    /**
     * Action on the intent behind the notification's stop button; onStartCommand routes it to
     * stopMonitoring.
     */
    private static final String ACTION_STOP = "INTENT_ACTION_STOP";
    /**
     * Delay between poll cycles in milliseconds: 30 * 1000 is 30 seconds.
     */
    private static final long POLLING_INTERVAL = 30 * 1000;

    /**
     * Hands out a stable integer per name, counting up from 1 in first-seen order: "A" gets 1, "B"
     * gets 2, and "A" again gets 1. The map is static, so the numbers persist across service
     * instances within the process and are never released.
     */
    private static final class NotificationIdMapper {
        private static HashMap<String, Integer> idMap = new HashMap<>();
        private static int nextID = 1;

        static int idFor(String name) {
            int ret;
            if(idMap.containsKey(name)) {
                ret = idMap.get(name);
            }
            else {
                idMap.put(name, nextID);
                ret = nextID;
                nextID++;
            }
            return ret;
        }
    }

    /**
     * Cleared by stopMonitoring. A later start command that finds it false stops the service again
     * instead of polling.
     */
    private boolean running = true;
    /**
     * Set false after a failed request. While false, a poll only does work when the device reports
     * a network connection, and a successful response sets it back to true.
     */
    private boolean connected = true;
    private NotificationHelper notificationHelper;
    private PendingIntent stopIntent;
    /**
     * Handler() binds to the looper of the constructing thread, which for a Service is the main
     * thread, so pollTask and every queue change run there.
     */
    private Handler handler = new AlertHandler(this);
    /**
     * Alerts under monitoring, keyed by alert id. addAlert skips ids that are already present, so
     * each alert is tracked once.
     */
    private HashMap<String, MonitoredAlert> alertQueue;
    private FirebaseAnalytics analytics;

    /**
     * Default database holding the bus routes; opened lazily by getRealm.
     */
    private Realm realm;
    /**
     * User database holding the alerts; opened lazily by getAlertRealm. closeRealms closes both
     * databases in onDestroy.
     */
    private Realm alertRealm;

    private SpiceManager spiceManager;
    private BusArrivalFormatter formatter;
    /**
     * One tracker shared by every listener. Each service in a response clears and refills it
     * before it is read.
     */
    private BusArrivalTracker controller;

    /**
     * Builds the ongoing status notification with the given text and a stop button.
     * VISIBILITY_SECRET keeps it off the lock screen, and FLAG_UPDATE_CURRENT reuses the one
     * PendingIntent stored under PENDING_INTENT_ID.
     */
    private Notification buildNotification(String content) {
        PendingIntent pendingIntent = null;

        // Set the pending intent.

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent mainWindow = new Intent(getApplicationContext(), MainActivity.class);
            Intent alertsWindow = new Intent(getApplicationContext(), AlertListActivity.class);
            // On Jelly Bean and later the alert list opens on top of MainActivity, so Back leads
            // to the main screen; older versions open the dialog activity on its own.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext())
                    .addNextIntent(mainWindow).addNextIntent(alertsWindow);

            pendingIntent = stackBuilder.getPendingIntent(PENDING_INTENT_ID,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            Intent alarmWindow = new Intent(
                    getApplicationContext(), AlertServiceDialogActivity.class);

            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    PENDING_INTENT_ID, alarmWindow, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, notificationHelper.getChannelId())
                .setContentTitle(getString(R.string.alarm_service_title))
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification_alert_service)
                .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(), R.mipmap.ic_launcher))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.alarm_service_action_stop), getStopIntent());

        return builder.build();
    }

    private NotificationManager getNotificationManager() {
        return notificationHelper.getNotificationManager();
    }

    /**
     * Created once and then cached. It targets this service with ACTION_STOP, so pressing the
     * button delivers a start command that onStartCommand turns into stopMonitoring.
     */
    private PendingIntent getStopIntent() {
        if(stopIntent == null) {
            Intent eventIntent = new Intent(this, BusArrivalAlertService.class);
            eventIntent.setAction(ACTION_STOP);
            stopIntent = PendingIntent.getService(this, 0,
                    eventIntent, 0);
        }
        return stopIntent;
    }

    private Notification buildForegroundNotification() {
        return buildNotification(getString(R.string.alarm_service_content));
    }

    /**
     * The order matters. Removing pollTask first keeps another poll from re-adding alerts;
     * removeAllAlerts then queues each alert's deactivation, and stopForeground(true) removes the
     * status notification before stopSelf.
     */
    private void stopMonitoring() {
        Log.i(TAG, "Stopping Service...");

        if(handler != null) {
            running = false;
            stopPolling();
        }

        removeAllAlerts();
        stopForeground(true);
        stopSelf();
    }

    // Handler management
    private static final class AlertHandler extends Handler {

        /**
         * A weak reference, so a queued message does not keep a destroyed service alive.
         */
        private WeakReference<BusArrivalAlertService> serviceRef;

        AlertHandler(BusArrivalAlertService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs one poll cycle like pollTask but schedules no further cycle. It needs a stored
            // connection state or a live network, adds due alerts, sends the requests and stops
            // the service if nothing is left.
            BusArrivalAlertService service = serviceRef.get();
            if(service != null) {
                if(service.isConnected() || BusUtils.isNetworkConnected(service.getAppContext())) {
                    for (Alert alert : service.queryActiveAlerts().findAll()) {
                        service.addAlert(alert);
                    }
                    service.pollAlerts();
                    if (!service.hasAlerts()) {
                        Log.d(TAG, "No alerts to monitor.");
                        service.stopMonitoring();
                    }
                }
            }
        }
    }

    private boolean isConnected() {
        return connected;
    }

    private boolean hasAlerts() {
        return alertQueue.size() > 0;
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Posts a poll to run at once; pollTask then reschedules itself. Each call posts one more run.
     */
    private void startPolling() {
        handler.post(pollTask);
    }

    /**
     * Removes every pending run of pollTask, which ends the polling loop.
     */
    private void stopPolling() {
        handler.removeCallbacks(pollTask);
        Log.d(TAG, "Removed Timer.");
    }

    /**
     * One poll cycle, which re-posts itself until the queue is empty. Without a known connection
     * or a network, it waits 30 seconds and retries without touching the queue.
     */
    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {

            if(connected || BusUtils.isNetworkConnected(getApplicationContext())) {
                // Picks up alerts that became due since the last cycle. addAlert ignores ids
                // already queued, which also covers alerts whose asynchronous activation has not
                // committed yet.
                for (Alert alert : queryActiveAlerts().findAll()) {
                    addAlert(alert);
                }

                // The explicit iterator lets expired alerts be removed inside the loop without a
                // ConcurrentModificationException.
                for (Iterator<Map.Entry<String, MonitoredAlert>> it = alertQueue.entrySet().iterator(); it.hasNext(); ) {
                    MonitoredAlert alert = it.next().getValue();
                    if (alert.isExpired()) {
                        setAlertActive(alert.getAlertId(), false);
                        it.remove();
                    } else {
                        AlertArrivalListener listener = new AlertArrivalListener(alert);
                        // With several services, one request fetches the whole stop and the
                        // listener filters the result. With exactly one service, the request names
                        // it. An alert with no services sends nothing but stays queued until it
                        // expires.
                        if (alert.getServiceCount() > 1) {
                            spiceManager.execute(new BusArrivalSpiceRequest(alert.getStopCode()), listener);
                        } else if (alert.getServiceCount() == 1) {
                            spiceManager.execute(new BusArrivalSpiceRequest(alert.getStopCode(), alert.getServiceNos().get(0)), listener);
                        }
                    }
                }

                // Stops the service once every alert is gone; otherwise the next cycle is
                // scheduled.
                if (alertQueue.size() == 0) {
                    Log.d(TAG, "No more alerts to monitor.");
                    stopMonitoring();
                } else {
                    handler.postDelayed(this, POLLING_INTERVAL);
                }
            } else {
                handler.postDelayed(this, 30 * 1000);
            }
        }
    };

    /**
     * Receives the arrival response for one MonitoredAlert and rewrites that stop's notification.
     * The overrides give the base class the default Realm and the shared tracker, and leave its
     * route-update and save hooks empty.
     */
    private final class AlertArrivalListener extends BusArrivalRequestListener {

        private MonitoredAlert alert;

        AlertArrivalListener(MonitoredAlert alert) {
            this.alert = alert;
        }

        @Override
        protected Realm getRealm() {
            return BusArrivalAlertService.this.getRealm();
        }

        @Override
        protected boolean hasServiceFilter() {
            return false;
        }

        @Override
        protected void notifyRouteUpdated(String serviceNo) {

        }

        @Override
        protected String getServiceNo() {
            return "";
        }

        @Override
        protected BusArrivalTracker getArrivalStore() {
            return controller;
        }

        @Override
        protected void onSaveComplete() {

        }

        @Override
        protected void onError(String errorMessage) {
            // The error text depends on whether the device is offline. Calling startForeground
            // with the same id shows that text in place of the normal status. The stop's arrival
            // notification is then cancelled so stale times are not left on screen. Clearing
            // connected makes the next poll check the network first.
            Notification notification;
            if(!BusUtils.isNetworkConnected(getApplicationContext())) {
                notification = buildNotification(getString(R.string.alarm_service_error_no_internet));
            } else {
                notification = buildNotification(getString(R.string.alarm_service_error_no_data));
            }

            // Cancel notification.
            connected = false;
            startForeground(NOTIFICATION_ID_STOP, notification);
            getNotificationManager().cancel(alert.getStopName(), NOTIFICATION_ID_ALERT);
        }

        @Override
        public void onRequestSuccess(BusArrival pojo) {

            // After an error the status notification still shows the error text, so the first
            // success restores the normal text.
            if(!connected) {
                Notification notification = buildForegroundNotification();
                connected = true;
                startForeground(NOTIFICATION_ID_STOP, notification);
            }

            Map<String, Spannable> notifEntries = new HashMap<>(alert.getEntryCount());

            StringBuilder eta = new StringBuilder();
            int notifCount = 0;
            int notifDisplayCount = 0;
            int notifSoundCount = 0;
            int entryCount;
            Spannable notifEntry;

            ArrivalTiming arrivalTiming;

            // Starts with every route id of the alert. Each route that gets a line is removed, and
            // the routes that remain are later listed as not in operation.
            ArrayList<String> noBusEntries = new ArrayList<>();
            for(String k : alert.getEntryIds()) {
                noBusEntries.add(k);
            }

            // Only services that belong to the alert are formatted, which matters when the request
            // fetched the whole stop.
            for(BusArrival.Services service : pojo.getServices()) {
                if(!alert.getServiceNos().contains(service.getServiceNo()))
                    continue;

                // The tracker is shared, so it is cleared before this service's next three buses
                // are loaded into it.
                getArrivalStore().clear();

                getArrivalStore().addNextBus(service.getNextBus(1));
                getArrivalStore().addNextBus(service.getNextBus(2));
                getArrivalStore().addNextBus(service.getNextBus(3));

                // A null result skips the service. Its entries then stay in noBusEntries and are
                // shown as not in operation.
                RealmResults<BusRoute> routes
                        = queryRouteStops(getRealm(), service.getNextBus(),
                        pojo.getBusStopCode(), service.getServiceNo());

                if(routes == null)
                    continue;

                entryCount = 0;
                for(BusRoute route : routes) {
                    // Use the display key resolved by the monitored alert.
                    if(getArrivalStore().getArrival(0).getMinutesRemaining() < -1) {
                        // A first arrival below -1 minutes yields a line made of the display key,
                        // then "  [ ", the formatter's no-estimate text and " ]".
                        eta.append(alert.resolveKey(route.getId(), service.getServiceNo(), route.getStopSequence()));
                        eta.append("  [ ");
                        eta.append(formatter.getNoEstimateText());
                        eta.append(" ]");
                    }
                    else {
                        // Otherwise the line holds the first ETA, followed by the second and third
                        // when they are active and not blank. They are joined by ", " inside
                        // brackets.
                        arrivalTiming = getArrivalStore().getArrival(0);
                        if(arrivalTiming.isActive() && arrivalTiming.getMinutesRemaining() > -999) {
                            eta.append(alert.resolveKey(route.getId(), service.getServiceNo(), route.getStopSequence()));
                            eta.append("  [");
                            eta.append(arrivalTiming.getDisplayEta());
                            // Sound is enabled at most once per response, by the first route whose
                            // recorded minutes changed since the last poll (for example 5, then
                            // 4). After that, short-circuiting skips recordArrival, so later
                            // routes keep their older values. A route's first poll never counts,
                            // since there is no earlier value.
                            if(notifSoundCount == 0 && alert.recordArrival(route.getId(), arrivalTiming.getMinutesRemaining()))
                                notifSoundCount = 1;
                            // Only the first route of each service is counted, and only when its
                            // first bus is within getDurationMinutes, which holds the trigger
                            // minutes. With a trigger of 5, a bus in 3 minutes counts and a bus in
                            // 7 does not.
                            if(entryCount == 0 && arrivalTiming.getMinutesRemaining()
                                    <= alert.getDurationMinutes()) {
                                notifDisplayCount++;
                            }

                            arrivalTiming = getArrivalStore().getArrival(1);
                            if(arrivalTiming.isActive() && !org.apache.commons.lang3.StringUtils.isBlank(arrivalTiming.getDisplayEta())) {
                                eta.append(", ");
                                eta.append(arrivalTiming.getDisplayEta());
                            }

                            arrivalTiming = getArrivalStore().getArrival(2);
                            if(arrivalTiming.isActive() && !org.apache.commons.lang3.StringUtils.isBlank(arrivalTiming.getDisplayEta())) {
                                eta.append(", ");
                                eta.append(arrivalTiming.getDisplayEta());
                            }

                            eta.append("]");
                        }
                    }

                    notifEntry = new SpannableString(eta.toString());
                    // Bolds the service number. resolveKey always puts the service number at the
                    // start of the line.
                    notifEntry.setSpan(new StyleSpan(Typeface.BOLD), 0, service.getServiceNo().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The builder is reused for every line, so it is emptied after each copy.
                    eta.setLength(0);
                    // Lines are keyed by route id so they can be emitted later in the favourite's
                    // order.
                    notifEntries.put(route.getId(), notifEntry);

                    notifCount++;
                    entryCount++;

                    // Marks the route as having a line, so the not-in-operation pass skips it.
                    noBusEntries.remove(route.getId());
                }
            }

            BusRoute route;
            // Handles the routes that got no line. A route id that is missing from the default
            // Realm is skipped.
            for(String key : noBusEntries) {
                route = findRouteStop(getRealm(), key);
                if(route == null)
                    continue;

                // These routes had no entry in the response, so the service number comes from the
                // stored route.
                eta.append(alert.resolveKey(route.getId(), route.getService().getBus().getServiceNo(), route.getStopSequence()));
                eta.append("  [ ");
                eta.append(formatter.getNotInOperationText());
                eta.append(" ]");

                notifEntry = new SpannableString(eta.toString());
                notifEntry.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        route.getService().getBus().getServiceNo().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                eta.setLength(0);
                notifEntries.put(route.getId(), notifEntry);

                notifCount++;
            }

            // notifCount counts the lines from both passes. With no lines, the stop's notification
            // is cancelled.
            if(notifCount > 0) {
                NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();

                bigTextStyle.setBigContentTitle(alert.getRoadName());
                // Lines follow the order of the favourite's entries, not the order of the
                // response.
                for(FavouriteService serviceEntry : alert.getEntries()) {
                    if(notifEntries.containsKey(serviceEntry.getRouteId())) {
                        bigTextStyle.addLine(notifEntries.get(serviceEntry.getRouteId()));
                    }
                }
                // The summary is built from two pluralised quantities: the number of first buses
                // within the trigger and the trigger minutes.
                String content = getApplicationContext().getString(R.string.alarm_notification_summary_format,
                        getResources().getQuantityString(R.plurals.bus_qty_disp_format, notifDisplayCount, notifDisplayCount),
                        getResources().getQuantityString(R.plurals.minute_qty_disp_format, alert.getDurationMinutes(), alert.getDurationMinutes()));;
                bigTextStyle.setSummaryText(content);

                Intent mainWindow = new Intent(getApplicationContext(), MainActivity.class);
                Intent favWindow = new Intent(getApplicationContext(), FavDetailActivity.class);
                // FavDetailActivity receives the favourite id under KEY_FAVID, and Back from it
                // returns to MainActivity.
                favWindow.putExtra("KEY_FAVID", alert.getStopName());

                // PendingIntents that differ only in their extras count as the same one. With
                // FLAG_UPDATE_CURRENT, a shared request code would let one stop's favourite id
                // overwrite another's, so NotificationIdMapper gives each stop name its own code.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext())
                        .addNextIntent(mainWindow).addNextIntent(favWindow);

                // Each alert gets its own request code.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                        NotificationIdMapper.idFor(alert.getStopName()), PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder
                        = new NotificationCompat.Builder(getApplicationContext(), notificationHelper.getChannelId())
                        .setContentTitle(alert.getRoadName())
                        .setContentText(content)
                        .setTicker(content)
                        .setSmallIcon(R.drawable.ic_notification_logo)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent)
                        .setStyle(bigTextStyle);

                // A sound plays only when some first bus is within the trigger and some recorded
                // arrival changed; otherwise the update is silent.
                if(notifDisplayCount > 0 && notifSoundCount != 0) {
                    builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }

                Notification notification = builder.build();

                Log.d(TAG, "Posting a notification.");
                // The tag plus the fixed id gives one notification per stop, which is replaced on
                // each poll.
                getNotificationManager().notify(alert.getStopName(), NOTIFICATION_ID_ALERT, notification);
            }
            else {
                // Cancel notification.
                Log.d(TAG, "Cancelling notification.");
                getNotificationManager().cancel(alert.getStopName(), NOTIFICATION_ID_ALERT);
            }
        }
    }

    // Alert schedule management
    private class MonitoredAlert {
        private String alertId;
        private String stopCode;
        private String roadName;
        private String stopName;
        /**
         * The time the service queued the alert. endTime is this moment plus the alert's duration,
         * not its scheduled time plus the duration.
         */
        private Date startTime;
        private Date endTime;
        /**
         * Holds the alert's trigger minutes, the threshold for counting a bus as due.
         */
        private int durationMinutes;
        private List<FavouriteService> entries;
        private List<String> serviceNos;
        private List<String> entryIds;
        private Map<String, BusRoute> entryMap;
        /**
         * Route ids per service number. resolveKey uses it to tell apart several entries of the
         * same service.
         */
        private Map<String, List<String>> entriesByService;
        /**
         * The last first-bus minutes per route id, compared by recordArrival.
         */
        private Map<String, Integer> lastArrivals;
        /**
         * The display key per route id, cached after the first resolveKey call.
         */
        private Map<String, String> displayKeys;

        /**
         * A service with one entry shows only its number; a service with several entries gets ":"
         * plus the stop sequence, for example "10" versus "10:12" and "10:40". The first result
         * per route id is cached and returned afterwards whatever the arguments.
         */
        private String resolveKey(String id, String serviceNo, int key) {
            if(displayKeys.containsKey(id)) {
                return displayKeys.get(id);
            }

            if(entriesByService.get(serviceNo).size() > 1) {
                serviceNo += ":" + key;
            }

            displayKeys.put(id, serviceNo);
            return serviceNo;
        }

        /**
         * The call order matters: serviceNos and entryMap must be filled before buildServiceIndex
         * reads them.
         */
        MonitoredAlert(Alert alert) {
            alertId = alert.getAlertId();
            stopName = alert.getFavorite().getFavId();
            roadName = alert.getFavorite().getTitle();
            stopCode = alert.getFavorite().getStopCode();
            entries = alert.getFavorite().getServices();
            loadServiceNos(entries);
            loadEntries(entries);
            buildServiceIndex();
            startTime = new Date();
            endTime = org.apache.commons.lang3.time.DateUtils.addMinutes(startTime, alert.getDurationMinutes());
            durationMinutes = alert.getTriggerMinutes();
            lastArrivals = new HashMap<>(alert.getFavorite().getServices().size());
            displayKeys = new HashMap<>();
        }

        /**
         * Collects distinct service numbers in first-seen order; for example, entries 10, 10 and
         * 14 give [10, 14]. The count decides whether a poll fetches the whole stop.
         */
        private void loadServiceNos(List<FavouriteService> entries) {
            if(serviceNos == null) {
                serviceNos = new ArrayList<>(entries.size());
            }
            else {
                serviceNos.clear();
            }

            String serviceNo;
            for(FavouriteService routeEntry : entries) {
                serviceNo = routeEntry.getServiceNo();
                if(!serviceNos.contains(serviceNo)) {
                    serviceNos.add(serviceNo);
                }
            }
        }

        /**
         * Collects route ids in the favourite's order, and maps each id to its route looked up in
         * the default Realm.
         */
        private void loadEntries(List<FavouriteService> entries) {
            if(this.entryIds == null) {
                this.entryIds = new ArrayList<>(entries.size());
            }
            else {
                this.entryIds.clear();
            }

            if(this.entryMap == null) {
                this.entryMap = new HashMap<>(entries.size());
            }
            else {
                this.entryMap.clear();
            }

            for (FavouriteService routeEntry : entries) {
                entryIds.add(routeEntry.getRouteId());
                entryMap.put(routeEntry.getRouteId(), BusUtils.findBusRoute(getRealm(), routeEntry.getRouteId()));
            }
        }

        /**
         * For each service number, lists the route ids whose stored route belongs to that service.
         * The order within a list follows HashMap iteration, and only the list's size is read.
         */
        private void buildServiceIndex() {
            if(entriesByService == null) {
                entriesByService = new HashMap<>(serviceNos.size());
            }
            else {
                this.entriesByService.clear();
            }

            BusRoute route;
            for(String serviceNo : this.serviceNos) {
                List<String> entrySet = new ArrayList<>();
                for(Map.Entry<String, BusRoute> entry : entryMap.entrySet()) {
                    route = entry.getValue();
                    if(serviceNo.equals(route.getService().getBus().getServiceNo())) {
                        entrySet.add(entry.getKey());
                    }
                }
                entriesByService.put(serviceNo, entrySet);
            }
        }
        String getAlertId() {
            return alertId;
        }

        /**
         * Returns true only when the route already had a recorded value that differs: 5 then 5
         * gives false, 5 then 4 gives true, and the first record is always false. The new value is
         * stored either way.
         */
        boolean recordArrival(String routeId, int minutes) {
            boolean notifiable = (lastArrivals.containsKey(routeId) && lastArrivals.get(routeId) != minutes);
            lastArrivals.put(routeId, minutes);
            return notifiable;
        }
        String getStopName() {
            return stopName;
        }

        String getRoadName() {
            return this.roadName;
        }

        String getStopCode() {
            return stopCode;
        }

        List<FavouriteService> getEntries() {
            return entries;
        }

        List<String> getServiceNos() {
            return serviceNos;
        }

        List<String> getEntryIds() {
            return entryIds;
        }

        int getDurationMinutes() {
            return durationMinutes;
        }

        /**
         * An alert counts as expired only once the current time is strictly after endTime.
         */
        boolean isExpired() {
            return endTime.before(new Date());
        }

        int getServiceCount() {
            return serviceNos.size();
        }

        int getEntryCount() {
            return entryMap.size();
        }
    }

    /**
     * Lazily opens the default Realm holding the route data and reuses it until closeRealms.
     */
    private Realm getRealm() {
        if(realm == null) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    /**
     * Lazily opens the user Realm holding the alerts, configured by RealmConfig.getUserRealm().
     */
    private Realm getAlertRealm() {
        if(alertRealm == null) {
            alertRealm = Realm.getInstance(RealmConfig.getUserRealm());
        }
        return alertRealm;
    }

    /**
     * Each Realm is closed only if it is open, then set to null so a later getter opens a fresh
     * instance.
     */
    private void closeRealms() {
        if(alertRealm != null && !alertRealm.isClosed()) {
            alertRealm.close();
            alertRealm = null;
        }

        if(realm != null && !realm.isClosed()) {
            realm.close();
            realm = null;
        }
    }

    /**
     * Queues an alert once per id, marks it active and logs a "start_alert" analytics event. The
     * event carries the stop code, the service list, the scheduled time in twelve-hour form, the
     * repeat days, the trigger and the duration.
     */
    private void addAlert(Alert alert) {
        if(!alertQueue.containsKey(alert.getAlertId())) {
            Log.d(TAG, "Adding new Alert to queue. (ID: " + alert.getAlertId() + ")");
            alertQueue.put(alert.getAlertId(), new MonitoredAlert(alert));

            setAlertActive(alert.getAlertId(), true);

            Bundle eventLog = new Bundle();

            eventLog.putString("bus_stop", alert.getFavorite().getStopCode());
            eventLog.putString("bus_list", org.apache.commons.lang3.StringUtils.join(BusUtils.toServiceKeys(alert.getFavorite().getServices()), ", "));
            eventLog.putString("alert_time", AlertScheduler.getTwelveHourFormat().format(alert.getTime()));
            eventLog.putString("alert_repeat", BusUtils.formatRepeatDays(
                    alert.isSunday(), alert.isMonday(), alert.isTuesday(), alert.isWednesday(), alert.isThursday(),
                    alert.isFriday(), alert.isSaturday()));
            eventLog.putString("alert_trigger", alert.getTriggerMinutes() + " minutes");
            eventLog.putString("alert_duration", alert.getDurationMinutes() + " minutes");

            analytics.logEvent("start_alert", eventLog);
        }
    }

    // Alert data is kept in a separate database.
    private void setAlertActive(final String id, final boolean active) {
        // The write runs asynchronously on the alert Realm, so the active flag is not yet set when
        // the caller returns. An id that is no longer stored is only logged. Activating also
        // stamps the time, and an alert with no repeat days is disabled so it is not picked up
        // again.
        getAlertRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Alert alert = realm.where(Alert.class).equalTo("alertId", id).findFirst();
                if(alert == null) {
                    Log.w(TAG, "WARN: Failed to deactivate alert. Alert is no longer exists. (ID: " + id + ")");
                }
                else {
                    Log.d(TAG, "Set Alert Active to " + active + ". (ID: " + id + ")");
                    alert.setActive(active);

                    if(active) {
                        alert.setActivatedTime(new Date());
                        if (!(alert.isSunday() || alert.isMonday() || alert.isTuesday() || alert.isWednesday()
                                || alert.isThursday() || alert.isFriday() || alert.isSaturday())) {
                            alert.setEnabled(false);
                        }
                    }
                }
            }
        });
    }

    private void removeAllAlerts() {
        // Queues the deactivation of each monitored alert and empties the queue.
        for(Iterator<Map.Entry<String, MonitoredAlert>> it = alertQueue.entrySet().iterator(); it.hasNext();) {
            MonitoredAlert alert = it.next().getValue();
            setAlertActive(alert.getAlertId(), false);
            it.remove();
        }
    }

    private void pollAlerts() {
        // Runs the same expiry and request logic as pollTask, without rescheduling; AlertHandler
        // calls it.
        Log.d(TAG, "Number of Alerts in queue = " + alertQueue.size());
        for(Iterator<Map.Entry<String, MonitoredAlert>> it = alertQueue.entrySet().iterator(); it.hasNext();) {
            MonitoredAlert alert = it.next().getValue();
            if(alert.isExpired()) {
                setAlertActive(alert.getAlertId(), false);
                it.remove();
            }
            else {
                AlertArrivalListener listener = new AlertArrivalListener(alert);
                if(alert.getServiceCount() > 1) {
                    spiceManager.execute(new BusArrivalSpiceRequest(alert.getStopCode()), listener);
                }
                else if(alert.getServiceCount() == 1) {
                    spiceManager.execute(new BusArrivalSpiceRequest(alert.getStopCode(),
                            alert.getServiceNos().get(0)), listener);
                }
            }
        }
    }

    private RealmQuery<Alert> queryActiveAlerts() {
        // Selects alerts that are enabled, not active and whose clock equals AlertScheduler's base
        // time, and that either repeat today or repeat on no day. On a Tuesday, that means
        // repeatTue is true or all seven flags are false.
        RealmQuery<Alert> query = getAlertRealm().where(Alert.class);

        // Filter on repeat days
        int day = getDayOfWeek();
        // The outer group encloses both day branches, so the or does not swallow the conditions
        // added after it.
        query.beginGroup();
        if(day == Calendar.SUNDAY) {
            query.equalTo("repeatSun", true);
        }
        else if(day == Calendar.MONDAY) {
            query.equalTo("repeatMon", true);
        }
        else if(day == Calendar.TUESDAY) {
            query.equalTo("repeatTue", true);
        }
        else if(day == Calendar.WEDNESDAY) {
            query.equalTo("repeatWed", true);
        }
        else if(day == Calendar.THURSDAY) {
            query.equalTo("repeatThu", true);
        }
        else if(day == Calendar.FRIDAY) {
            query.equalTo("repeatFri", true);
        }
        else if(day == Calendar.SATURDAY) {
            query.equalTo("repeatSat", true);
        }
        query.or();

        // Alerts that are not repeated
        query.beginGroup().equalTo("repeatSun", false)
                .equalTo("repeatMon", false)
                .equalTo("repeatTue", false)
                .equalTo("repeatWed", false)
                .equalTo("repeatThu", false)
                .equalTo("repeatFri", false)
                .equalTo("repeatSat", false)
                .endGroup()
                .endGroup();

        // Base time configuration
        query.equalTo("clock", AlertScheduler.getBaseTime());
        query.equalTo("enable", true).equalTo("active", false);

        return query;
    }

    private int getDayOfWeek() {
        // Calendar's DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 and is read in the default
        // time zone.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Binding is not supported; the service is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which a sticky restart can deliver, does nothing. Any other start enters
        // the foreground before polling, and each such start posts another immediate poll.
        if(intent != null) {
            if(ACTION_STOP.equals(intent.getAction())) {
                stopMonitoring();
            }
            else {
                startForeground(NOTIFICATION_ID_STOP, buildForegroundNotification());

                if(running) {
                    startPolling();
                }
                else {
                    stopMonitoring();
                }
            }
        }

        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // without a guarantee that onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Starting Service...");

        // Realm must be initialised before getRealm or getAlertRealm can open an instance.
        Realm.init(this);

        notificationHelper = new NotificationHelper(this);

        if(spiceManager == null) {
            Log.d(TAG, "Initialise Spice Manager...");
            // Arrival requests run through RestService. The manager is started here and stopped in
            // onDestroy.
            spiceManager = new SpiceManager(RestService.class);
            spiceManager.start(getApplicationContext());
            Log.d(TAG, "RestService started: " + spiceManager.isStarted());
        }

        if(formatter == null) {
            Log.d(TAG, "Initialise Bus Arrival Formatter...");
            formatter = new BusArrivalFormatter(getApplicationContext());
        }

        if(controller == null) {
            Log.d(TAG, "Initialise Bus Arrival Controller...");
            controller = new BusArrivalTracker(getApplicationContext());
        }

        if(alertQueue == null) {
            Log.d(TAG, "Initialise AlertSchedule Mapping...");
            alertQueue = new HashMap<>();
        }

        if(analytics == null) {
            Log.d(TAG, "Initialise Firebase Analytics...");
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }

    @Override
    public void onDestroy() {
        // The manager is stopped only if it was started. cancelAllNotifications also removes the
        // arrival notifications, and the Realms are closed before super.onDestroy.
        if(spiceManager != null && spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }

        if(notificationHelper != null) {
            notificationHelper.cancelAllNotifications();
        }

        closeRealms();
        super.onDestroy();
    }
}
