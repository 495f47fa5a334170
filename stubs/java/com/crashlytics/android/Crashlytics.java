// Stand-in for Fabric Crashlytics (not served): records the user identifier and the logged
// exceptions in memory (and Log.d) and reports nothing anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static final String TAG = "CrashlyticsStandIn";
    private static final List<String> recorded = new ArrayList<>();
    private static String userIdentifier;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        record("setUserIdentifier " + identifier);
    }

    public static synchronized void logException(Throwable throwable) {
        record("logException [" + userIdentifier + "] " + throwable);
    }

    /** The calls recorded so far, oldest first. */
    public static synchronized List<String> recordedCalls() {
        return new ArrayList<>(recorded);
    }

    private static void record(String call) {
        Log.d(TAG, call);
        if (recorded.size() >= 1000) {
            recorded.remove(0);
        }
        recorded.add(call);
    }
}
