package com.selneria.dev.sgbusright.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.selneria.dev.sgbusright.service.BusArrivalAlertService;
import com.selneria.dev.sgbusright.util.AlertScheduler;

/**
 * Receives the alert alarms that AlertScheduler sets, and the end of a reboot. An alarm starts
 * BusArrivalAlertService, which finds the alerts due now by itself. After a reboot the alarms are
 * gone, so the enabled alerts are scheduled again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Alerts still marked active were being monitored when the device went down; only
            // inactive alerts are scheduled, so they are reset first.
            AlertScheduler scheduler = new AlertScheduler(context);
            scheduler.deactivateAll();
            scheduler.scheduleEnabledAlerts();
        } else {
            ContextCompat.startForegroundService(context,
                    new Intent(context, BusArrivalAlertService.class));
        }
    }
}
