/*
 * Makes PreferenceActivity host AppCompat features, such as a support action bar set from a
 * Toolbar, by routing content, menu, title and lifecycle calls through an AppCompatDelegate.
 * Subclasses get one shared delegate created on first use. The delegate must install its view
 * factory and receive onCreate before the platform onCreate runs. The other lifecycle hooks are
 * passed to it after the platform call.
 */
package com.selneria.dev.sgbusright;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class ThemedPreferenceActivity extends PreferenceActivity
{
    /**
     * Created lazily with a null callback and kept for the activity's lifetime.
     */
    private AppCompatDelegate delegate;

    /**
     * Lazy creation lets onCreate use the delegate before super.onCreate, and every later call
     * gets that same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);

        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Makes the given Toolbar act as the action bar returned by getSupportActionBar.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Added and set content goes through the delegate, which places it in its own layout beneath
     * the support action bar.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * The delegate's inflater is returned so menu resources get AppCompat handling.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getDelegate().onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up the delegate before super.onCreate()
        getDelegate().installViewFactory();
        // The delegate is also created with the saved state before the platform onCreate.
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title is copied to the delegate so the support action bar shows it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Each setContentView overload routes through the delegate, for the same reason as
        // addContentView.
        getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
