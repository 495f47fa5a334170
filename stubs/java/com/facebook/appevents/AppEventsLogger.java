// Stand-in for Facebook app events' AppEventsLogger (facebook-core is not on this build's
// classpath): records the logged events in memory (and Log.d) and sends nothing anywhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLoggerStandIn";
    private static final List<String> recorded = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record("logEvent " + eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record("logEvent " + eventName + " " + parameters);
    }

    /** The events recorded so far, oldest first. */
    public static synchronized List<String> recordedCalls() {
        return new ArrayList<>(recorded);
    }

    private static synchronized void record(String call) {
        Log.d(TAG, call);
        if (recorded.size() >= 1000) {
            recorded.remove(0);
        }
        recorded.add(call);
    }
}
