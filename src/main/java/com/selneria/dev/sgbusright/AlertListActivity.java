/*
 * Shows the alert list in a fragment, a banner ad under it, and a toolbar action for adding an
 * alert. Adding needs at least one favourite and then AlertScheduler.isBelowLimit() to hold;
 * otherwise a dialog reports the condition that failed. The ad view is created in onCreate, shown
 * or hidden by its load callbacks, and destroyed in onDestroy.
 */
package com.selneria.dev.sgbusright;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.FavouriteManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class AlertListActivity extends AppCompatActivity {
    /**
     * Kept as a field so onDestroy can release it. It stays null if onCreate never reached
     * loadAdView, hence the null check there.
     */
    private AdView adView;

    private void showAlertListFragment() {
        AlertListFragment fragment = new AlertListFragment();
        // The list fragment gets an empty argument bundle.
        fragment.setArguments(new Bundle());
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.coordinator_layout_container, fragment);
        ft.commit();
    }

    private void loadAdView() {
        LinearLayout adContainer = findViewById(R.id.adViewContainer);
        // Built in code with a 50dp-high banner size rather than declared in the layout.
        adView = new AdView(this, "YOUR_ALERT_LIST_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // The banner is made visible in onAdLoaded and hidden in onError. The other two callbacks
        // do nothing.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // Added to the container before loadAd, so the load callbacks toggle the visibility of a
        // view that is already attached.
        adContainer.addView(adView);
        adView.loadAd();
    }

    private void openAlertCreator() {
        // An alert needs a favourite to watch, so without one a dialog says so instead.
        if (!FavouriteManager.hasFavourites(this)) {
            AlertScheduler.showNoFavouriteDialog(this);
            return;
        }
        // Checked only after the favourite test, so a user with no favourites sees that dialog and
        // never this limit dialog.
        if (AlertScheduler.isBelowLimit()) {
            Intent intent = new Intent(this, AlertCreatorActivity.class);
            // An empty id puts AlertCreatorActivity into creating mode, because it treats a blank
            // id as a new alert.
            intent.putExtra("KEY_ALARMID", "");
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_alert_meet_max_allowed)
                    .setMessage(R.string.dialog_msg_alert_meet_max_allowed)
                    .setPositiveButton(R.string.dialog_btn_title_ok, null);
            // The OK button has a null listener, so pressing it just dismisses the dialog.
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_alert_list);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.activity_title_alert);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        showAlertListFragment();
        loadAdView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alert_list, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_alert_new:
                openAlertCreator();
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }
}
