/* Stand-in for Firebase Analytics: logged events are written to the log (tag "FirebaseAnalytics");
 * nothing is sent anywhere. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Writes the event and its parameters (may be null) to the log. */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Logging event: " + name + ", params: " + params);
    }

    public static class Event {
        public static final String SEARCH = "search";
    }

    public static class Param {
        public static final String SEARCH_TERM = "search_term";
    }
}
