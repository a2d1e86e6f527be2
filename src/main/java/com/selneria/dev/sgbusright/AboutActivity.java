/*
 * Builds the About screen: a toolbar with an up arrow, and a floating button that opens a Facebook
 * page in the Facebook app when its package is installed, or in a browser otherwise. Analytics is
 * set up at the end of onCreate. It records one event for each screen creation and one for each
 * button press, with the URL that was chosen.
 */
package com.selneria.dev.sgbusright;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutActivity extends AppCompatActivity {

    /**
     * Assigned only at the end of onCreate, and both logging helpers dereference it, so they must
     * not run before then.
     */
    private FirebaseAnalytics analytics;

    private void logFacebookVisit(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        analytics.logEvent("visit_fbpage", bundle);
    }

    private void logAboutView() {
        analytics.logEvent("view_about", null);
    }

    public Intent createFacebookIntent(Context context) {
        Intent facebookIntent;
        try {
            // getPackageInfo throws when the package is not installed; that exception, or any
            // other one from this block, sends control to the catch branch and the web URL.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String url = "fb://page/1234567890?referrer=app_link";
            logFacebookVisit(url);
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } catch (Exception e) {
            String url = "https://www.facebook.com/example-page";
            logFacebookVisit(url);
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        return facebookIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is used only to reach the package manager; the intent
                // itself is started from this activity.
                Intent facebookIntent = createFacebookIntent(getApplicationContext());
                startActivity(facebookIntent);
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must come before logAboutView, which calls logEvent on this field.
        analytics = FirebaseAnalytics.getInstance(this);
        logAboutView();
    }
}
