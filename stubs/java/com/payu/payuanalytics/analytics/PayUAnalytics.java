// Stand-in for PayU's analytics library (payu-custom-browser's companion, not served at the needed
// version): keeps the logged events in memory (and Log.d); nothing is uploaded.
package com.payu.payuanalytics.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayUAnalytics {
    private static final String TAG = "PayUAnalytics";
    private static final Map<String, PayUAnalytics> instances = new HashMap<>();

    private final String cacheName;
    private final List<String> events = new ArrayList<>();

    private PayUAnalytics(String cacheName) {
        this.cacheName = cacheName;
    }

    /** One instance per cache name. */
    public static synchronized PayUAnalytics getInstance(Context context, String cacheName) {
        PayUAnalytics analytics = instances.get(cacheName);
        if (analytics == null) {
            analytics = new PayUAnalytics(cacheName);
            instances.put(cacheName, analytics);
        }
        return analytics;
    }

    public synchronized void log(String event) {
        Log.d(TAG, cacheName + ": " + event);
        events.add(event);
    }
}
