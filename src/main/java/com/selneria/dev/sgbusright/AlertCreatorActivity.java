/*
 * Hosts the alert form for both creating and updating an alert. The "KEY_ALARMID" extra decides
 * the mode, and the mode sets the toolbar title, whether the delete menu item is shown, and the id
 * the form fragment is built with. Saving is handed to the fragment. Deleting is handed to an
 * AlertScheduler, whose listener shows a toast for each outcome and closes the screen only on
 * success.
 */
package com.selneria.dev.sgbusright;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.BusUtils;

public class AlertCreatorActivity extends AppCompatActivity {
    private AlertCreatorFragment detailFragment;
    private AlertScheduler alertController;

    /**
     * Null or blank means a new alert is being created.
     */
    private String alarmId;
    /**
     * Starts true and turns false only when a non-blank id arrives.
     */
    private boolean isCreating = true;

    /**
     * The bundle is dereferenced without a null check, so the launching intent must carry extras.
     * An empty string, as AlertListActivity sends, keeps creating mode.
     */
    private void readAlarmId(Bundle bundle) {
        if (bundle.containsKey("KEY_ALARMID")) {
            alarmId = bundle.getString("KEY_ALARMID");
        }
        if (!org.apache.commons.lang3.StringUtils.isBlank(alarmId)) {
            isCreating = false;
        }
    }

    private void showDetailFragment() {
        // In creating mode alarmId may be null or empty, and it is passed on unchanged. replace
        // swaps out whatever fragment is already in the container.
        detailFragment = AlertCreatorFragment.newInstance(alarmId);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.coordinator_layout_container, detailFragment);
        ft.commit();
    }

    private void setupDeleteCallbacks() {
        alertController = new AlertScheduler(this);
        // Registered in onCreate, before any menu press can reach confirmDelete.
        alertController.setListener(new AlertScheduler.AlertDeleteListener() {
            @Override
            public void onDeleteSucceeded() {
                BusUtils.showShortToast(getApplicationContext(), R.string.msg_alert_delete_success);
                // The screen closes only on success; after a failure or cancel the user stays and
                // can try again.
                finish();
            }

            @Override
            public void onDeleteFailed() {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_err_alert_delete_fail);
            }

            @Override
            public void onDeleteCancelled() {
                BusUtils.showLongToast(getApplicationContext(), R.string.msg_alert_delete_cancel);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_list);
        Bundle bundle = getIntent().getExtras();
        // Must run before the toolbar title and the options menu are set up, because both read
        // isCreating.
        readAlarmId(bundle);
        setupDeleteCallbacks();

        Toolbar toolbar = findViewById(R.id.toolbar_alert_list);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            if (isCreating) {
                getSupportActionBar().setTitle(R.string.activity_title_alert_create);
            } else {
                getSupportActionBar().setTitle(R.string.activity_title_alert_update);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        showDetailFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alert_creator, menu);

        if (isCreating) {
            MenuItem deleteMenu = menu.findItem(R.id.action_alert_delete);
            // findItem returns null when the inflated menu has no item with that id, so the check
            // avoids a null dereference.
            if (deleteMenu != null) {
                deleteMenu.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_alert_save:
                detailFragment.saveAlert();
                break;

            case R.id.action_alert_delete:
                // Reachable only in update mode, because the item is hidden while creating.
                alertController.confirmDelete(alarmId);
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }
}
