package com.selneria.dev.sgbusright;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Settings screen: the 24-hour time format and the wheelchair sign, read through AppPrefs. The
 * action bar is the theme's own, reached through ThemedPreferenceActivity's AppCompat delegate.
 */
public class SettingsActivity extends ThemedPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }
}
