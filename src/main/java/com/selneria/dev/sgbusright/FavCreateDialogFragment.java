/*
 * Builds a dialog that lists the bus services at one stop as a checklist, so the user can pick
 * some for a favourite, and reports the choice through OnFavCreateListener. onCreateDialog reads
 * the stop from Realm by the KEY_STOPCODE argument. A stop with no routes gets a message-only
 * dialog with a single OK button. onStart ties the Create button's enabled state to the adapter's
 * check count, and clicks it at once when the stop has exactly one route. The Realm opens in
 * onCreate and closes in onDestroy, so the routes stay readable for the whole life of the dialog.
 */
package com.selneria.dev.sgbusright;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.selneria.dev.sgbusright.adapter.BusCheckListAdapter;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

/**
 * Shows and handles the favourite create dialog
 */
public class FavCreateDialogFragment extends DialogFragment {

    public interface OnFavCreateListener{
        /**
         * Receives the ids from the adapter's getCheckedIds, as an array in list order.
         */
        void onConfirm(String[] stopCodes);
        void onCancel();
    }

    /**
     * Optional; while it is null, the buttons only dismiss the dialog.
     */
    private OnFavCreateListener listener;

    private Realm realm;
    /**
     * The stop's live route list, used for the empty and single-route checks.
     */
    private RealmList<BusRoute> busStops;

    private BusCheckListAdapter adapter;
    private String stopCode;
    /**
     * Null until onStart; the check-count listener tests for this before using it.
     */
    private Button createButton;


    public void setListener(OnFavCreateListener listener){
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        realm = Realm.getDefaultInstance();
    }


    @Override
    public Dialog onCreateDialog(Bundle bundle){
        // get parameter values
        Bundle args = getArguments();
        // Needs an arguments Bundle; without one, args is null and this line throws.
        stopCode = args.getString("KEY_STOPCODE");

        // findFirst returns null when no stop has this code, and the next line then throws.
        BusStop stopBusRoutes = realm.where(BusStop.class)
                .equalTo("stopCode", stopCode)
                .findFirst();

        busStops = stopBusRoutes.getRoutes();

        // The adapter gets the results of an unfiltered query on the route list.
        adapter = new BusCheckListAdapter(
                getActivity(),
                busStops.where().findAll());

        adapter.setCheckCountListener(new BusCheckListAdapter.OnCheckCountListener() {
            @Override
            public void onCheckCountChanged(int checkCount) {
                // This may fire before onStart has fetched the button, which is why it checks for
                // null.
                if (createButton != null){
                    createButton.setEnabled(checkCount > 0);
                }
            }
        });

        AlertDialog.Builder builder;
        // check if there are any bus stops in fav stop
        if (busStops.size() > 0){
            builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                    .setTitle(R.string.dialog_title_fav_create)
                    .setAdapter(adapter, null)
                    .setPositiveButton(R.string.dialog_btn_title_create, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null){
                                // The checked ids are copied into an array of exactly their size;
                                // an empty selection gives an empty array.
                                List<String> stops = adapter.getCheckedIds();
                                String[] checkedStops = new String[stops.size()];
                                stops.toArray(checkedStops);

                                if (listener != null){
                                    listener.onConfirm(checkedStops);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_title_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null){
                                listener.onCancel();
                            }
                        }
                    });
        }
        else{
            // no bus services serving this bus stop
            builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                    .setTitle(R.string.dialog_title_fav_create)
                    .setMessage(R.string.dialog_msg_fav_create_no_bus)
                    .setNegativeButton(R.string.dialog_btn_title_ok, null);
        }

        return builder.create();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closed here, not in onStop, because the dialog's adapter reads routes from this Realm
        // until the fragment is destroyed.
        realm.close();
    }

    /**
     * Handles button enable/select one bus service
     */
    @Override
    public void onStart(){
        super.onStart();

        // getDialog returns the AlertDialog built in onCreateDialog; it is null when the fragment
        // is not shown as a dialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null){
            createButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button starts disabled unless the adapter already reports checked ids.
            createButton.setEnabled(!adapter.getCheckedIds().isEmpty());

            // With exactly one route, the confirm path runs with no user input and passes whatever
            // getCheckedIds returns at that moment.
            if (busStops.size() == 1){
                // only one bus service serving the bus stop, auto select
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
    }


    @Override
    public void onStop(){
        super.onStop();

    }

}
