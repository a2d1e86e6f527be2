/*
 * Shows a two-item dialog on a transparent window, giving two actions for the running alert
 * service. The first item opens the alert list with the main screen stacked under it. The second
 * sends a stop action to BusArrivalAlertService. Either choice finishes this activity.
 */
package com.selneria.dev.sgbusright;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.selneria.dev.sgbusright.service.BusArrivalAlertService;

public class AlertServiceDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background leaves only the dialog visible over whatever lies
        // behind.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The order of this array matters: positions 0 and 1 are the item indexes that the switch
        // below handles.
        String[] items = {
                getResources().getString(R.string.alarm_service_action_view_list),
                getResources().getString(R.string.alarm_service_action_stop)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alarm_service_title).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        Intent alertIntent = new Intent(getApplicationContext(), AlertListActivity.class);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                        // Stacking MainActivity under the alert list means pressing Back from the
                        // list returns to the main screen rather than leaving the app.
                        stackBuilder.addNextIntent(mainIntent).addNextIntent(alertIntent).startActivities();
                        finish();
                        break;

                    case 1:
                        Intent serviceIntent = new Intent(getApplicationContext(), BusArrivalAlertService.class);
                        // Delivered through startService with the "INTENT_ACTION_STOP" action
                        // string, which the service must recognise.
                        serviceIntent.setAction("INTENT_ACTION_STOP");
                        startService(serviceIntent);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
