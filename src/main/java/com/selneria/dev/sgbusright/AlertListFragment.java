/*
 * Shows the user's alerts from the user Realm, sorted by clock time, in a RecyclerView with an
 * empty-state cover, and turns list actions into alert operations. A tap opens the editor, the
 * toggle switches go through setAlertEnabled, and the context-menu delete goes to AlertScheduler,
 * whose listener reports the outcome as toasts. onStart opens the Realm, starts an async query,
 * hands the results to the adapter and attaches changeListener. onStop undoes all of this, so the
 * alerts and realm fields are usable only between those two calls. Enabling and disabling run in
 * an async Realm transaction, and scheduling is done in its success and error callbacks.
 */
package com.selneria.dev.sgbusright;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.dev.sgbusright.adapter.AlertListAdapter;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.selneria.dev.sgbusright.view.ContextMenuRecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

public class AlertListFragment extends Fragment {
    /**
     * sortFields and sortOrders are read together by index, so each field needs an order at the
     * same position.
     */
    private static final String[] sortFields = { "clock" };
    private static final Sort[] sortOrders = { Sort.ASCENDING };

    /**
     * Built once in onCreate, then attached in each onStart and detached in each onStop.
     */
    private RealmChangeListener<RealmResults<Alert>> changeListener;
    private ContextMenuRecyclerView recyclerView;
    private View emptyView;
    private AlertListAdapter adapter;
    private Realm realm;
    /**
     * Null from onStop until the next onStart; updateEmptyView treats null as "not empty" and
     * hides the cover.
     */
    private RealmResults<Alert> alerts;
    private AlertScheduler alertManager;

    /**
     * One scheduler serves the fragment's lifetime. Its callbacks call getActivity() when they
     * fire, not when they are registered.
     */
    private void initAlertManager() {
        alertManager = new AlertScheduler(getActivity());
        alertManager.setListener(new AlertScheduler.AlertDeleteListener() {
            @Override
            public void onDeleteSucceeded() {
                BusUtils.showShortToast(getActivity(), R.string.msg_alert_delete_success);
            }

            @Override
            public void onDeleteFailed() {
                BusUtils.showLongToast(getActivity(), R.string.msg_err_alert_delete_fail);
            }

            @Override
            public void onDeleteCancelled() {
                BusUtils.showLongToast(getActivity(), R.string.msg_alert_delete_cancel);
            }
        });
    }

    private void openAlertEditor(String alarmId) {
        Intent intent = new Intent(getActivity(), AlertCreatorActivity.class);
        // The editor receives the id under the "KEY_ALARMID" extra.
        intent.putExtra("KEY_ALARMID", alarmId);
        startActivity(intent);
    }

    /**
     * The lookup and write run on a background Realm. The callbacks run afterwards and use the
     * fragment's own realm field to schedule by id, so they read the committed record rather than
     * holding a managed object across threads.
     */
    private void setAlertEnabled(final String alertId, final boolean enabled) {
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Alert alert = realm.where(Alert.class)
                        .equalTo("alertId", alertId)
                        .findFirst();

                if(alert != null) {
                    // An enabled alert is cancelled before any change. When enabling an
                    // already-enabled alert, it is cancelled here and then scheduled again in
                    // onSuccess.
                    if(alert.isEnabled()) alertManager.cancelAlert(alert);
                    alert.setEnabled(enabled);
                }
                else throw new NullPointerException("Alert not found. (ID: " + alertId + ")");
            }
        }, new Realm.Transaction.OnSuccess() {
            // Alert updated successfully.
            @Override
            public void onSuccess() {
                // Only enabling needs work after commit. A successful disable has already
                // cancelled the alert inside the transaction and shows no toast.
                if(enabled) {
                    alertManager.scheduleAlertById(realm, alertId);
                    BusUtils.showShortToast(getActivity(), R.string.msg_alert_enable_on_success);
                }
            }
        }, new Realm.Transaction.OnError() {
            // Error updating alert.
            @Override
            public void onError(Throwable error) {
                // A failed enable leaves the stored flag as it was, so nothing is rescheduled.
                if(enabled)
                    BusUtils.showLongToast(getActivity(), R.string.msg_err_alert_enable_on_fail);
                else {
                    // A failed disable is rolled back, so the alert stays stored as enabled.
                    // cancelAlert may already have run, so the alert is scheduled again to match.
                    alertManager.scheduleAlertById(realm, alertId);
                    BusUtils.showLongToast(getActivity(), R.string.msg_err_alert_enable_off_fail);
                }

                Log.e("SGBusRight", "Failed to update Alert. " + error.getMessage());
            }
        });
    }

    /**
     * Handles empty view.
     */
    private void updateEmptyView() {
        // Null results, which is the state after onStop, and results failing isLoaded() both hide
        // the cover. This keeps it from flashing up before the first load.
        if(alerts != null && alerts.isLoaded() && alerts.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
    }

    /* Fragment overrides */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position indexes the same results the adapter was given in onStart, so alerts
        // must be non-null here, which holds while the fragment is started.
        int position = ((ContextMenuRecyclerView.ItemContextMenuInfo)item.getMenuInfo()).position;
        String alertId = alerts.get(position).getAlertId();

        switch (item.getItemId()) {
            case R.id.action_delete_alert:
                // Deletion goes through the scheduler's confirmation; success, failure and
                // cancellation come back through the listener set in initAlertManager.
                alertManager.confirmDelete(alertId);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        changeListener = new RealmChangeListener<RealmResults<Alert>>() {
            @Override
            public void onChange(RealmResults<Alert> results) {
                // Only refresh once the results have loaded.
                if(results.isLoaded()) {
                    // The cover is updated before the adapter gets the results. For an empty
                    // loaded list the cover shows; for a non-empty one it hides.
                    updateEmptyView();
                    adapter.setAlerts(results);
                }
            }
        };

        // The scheduler must exist before onStart and any menu or toggle callback, since those use
        // alertManager without a null check.
        initAlertManager();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = new MenuInflater(getActivity());
        menu.setHeaderTitle(R.string.menu_title_alert);
        inflater.inflate(R.menu.context_menu_alert, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alert_list, container, false);

        emptyView = rootView.findViewById(R.id.alert_empty_cover);
        recyclerView = (ContextMenuRecyclerView) rootView.findViewById(R.id.recyclerview_alertlist);
        // The layout manager is built on the activity's base context, not the activity itself.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        // The adapter starts without data; onStart supplies the results. Fragment lifecycle runs
        // onCreateView first, so adapter is set by then.
        adapter = new AlertListAdapter();
        adapter.setItemClickListener(new AlertListAdapter.OnAlertClickListener() {
            @Override
            public void onAlertClicked(String alertId) {
                openAlertEditor(alertId);
            }
        });
        adapter.setToggleEnableListener(new AlertListAdapter.OnAlertEnableListener() {
            @Override
            public void onAlertEnabled(String alertId) {
                setAlertEnabled(alertId, true);
            }
        });
        adapter.setToggleDisableListener(new AlertListAdapter.OnAlertDisableListener() {
            @Override
            public void onAlertDisabled(String alertId) {
                setAlertEnabled(alertId, false);
            }
        });
        recyclerView.setAdapter(adapter);
        
        // This routes long presses on rows to onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(recyclerView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Alerts live in the user Realm from RealmConfig, not the default Realm.
        realm = Realm.getInstance(RealmConfig.getUserRealm());
        // The async query returns at once with results that are not loaded yet. The adapter gets
        // them immediately, and the change listener reacts once loading finishes.
        alerts = realm.where(Alert.class)
                .findAllSortedAsync(sortFields, sortOrders);

        adapter.setAlerts(alerts);
        alerts.addChangeListener(changeListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A pending delete confirmation is cancelled before the Realm it works against is closed.
        alertManager.cancelDeletion();

        // The listener is removed and the field cleared before close, so no callback sees closed
        // results.
        alerts.removeChangeListener(changeListener);
        alerts = null;
        realm.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
    }
}
