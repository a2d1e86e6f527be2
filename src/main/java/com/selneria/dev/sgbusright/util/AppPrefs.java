/*
 * Static helpers over the default SharedPreferences. Each call fetches the preferences and reads
 * or writes one key, or two for the location, and saves with apply. When a key is missing, the
 * getters return defaults: version 0, first init false, timestamps 0, both display flags true, and
 * location 0, 0.
 */
package com.selneria.dev.sgbusright.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Application preferences
 */

public class AppPrefs {

    /**
     * Latitude and longitude are stored as strings with String.valueOf in two separate edits, and
     * getLastLocation parses them back.
     */
    public static void setLastLocation(Context context, double latitude, double longitude) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString ("pref_user_last_location_lat", String.valueOf(latitude)).apply();
        prefs.edit().putString ("pref_user_last_location_lng", String.valueOf(longitude)).apply();
    }

    public static void setRealmCoreDataVersion(Context context, int ver) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // DataInitializer compares this value with 13 to decide whether to replace core1.realm.
        prefs.edit().putInt("pref_current_realm_core_data_ver", ver).apply();
    }

    public static void setLastRealmUserCompactTime(Context context, Date dt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as epoch milliseconds and compared with the current time in RealmConfig's
        // compaction callback.
        prefs.edit().putLong("pref_last_realmuser_compact_time", dt.getTime()).apply();
    }

    public static void setFirstInitDone(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("pref_first_init_done", true).apply();
    }

    public static void setLastBusArrivalCleanupTime(Context context, Date dt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("pref_last_bus_arrival_cleanup_time", dt.getTime()).apply();
    }

    public static int getRealmCoreDataVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default 0 makes a fresh install read the same as a legacy one, so DataInitializer
        // also checks isFirstInitDone to tell them apart.
        return prefs.getInt("pref_current_realm_core_data_ver", 0);
    }

    /**
     * Returns latitude then longitude, parsing the stored strings or 0 when nothing was saved.
     */
    public static double[] getLastLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new double[] {
                Double.parseDouble(prefs.getString ("pref_user_last_location_lat", "0")),
                Double.parseDouble(prefs.getString ("pref_user_last_location_lng", "0"))
        };
    }

    public static boolean isFirstInitDone(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("pref_first_init_done", false);
    }

    public static boolean isTimeFormat(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("pref_time_format", true);
    }

    public static boolean isDisplayWabIcon(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("pref_display_wab_icon", true);
    }

    public static long getLastRealmUserCompactTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default 0 makes the 48-hour check in RealmConfig pass on the first open.
        return prefs.getLong("pref_last_realmuser_compact_time", 0);
    }

    public static long getLastBusArrivalCleanupTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("pref_last_bus_arrival_cleanup_time", 0);
    }
}
