/*
 * Application subclass that keeps a static reference to itself for app-wide context access, then
 * sets up Realm and runs DataInitializer each time the process starts.
 */
package com.selneria.dev.sgbusright;

import android.app.Application;
import android.content.Context;

import com.selneria.dev.sgbusright.data.DataInitializer;
import com.selneria.dev.sgbusright.util.AppPrefs;

import io.realm.Realm;

public class BaseApp extends Application {
    /**
     * Set in onCreate, so getAppContext throws a NullPointerException if it is called before then.
     */
    private static BaseApp instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private void setupData() {
        if (!AppPrefs.isFirstInitDone(this)) {
            AppPrefs.setFirstInitDone(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Realm must be initialised before any Realm instance is opened, so it runs ahead of the
        // initializer.
        Realm.init(this);
        DataInitializer initializer;
        initializer = new DataInitializer(this);
        initializer.initialize();

        setupData();
    }
}
