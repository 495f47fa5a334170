// Stand-in for the CleverTap SDK's CleverTapAPI (the registry serves only 4.6.4 and later, which
// lack the old `getInstance(ctx).event` API the code calls): records each call in an in-memory
// list (and Log.d) and sends nothing anywhere.
package com.clevertap.android.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CleverTapAPI {
    private static final String TAG = "CleverTapStandIn";
    private static final List<String> recorded = new ArrayList<>();
    private static CleverTapAPI instance;

    /** Notification events, reached as `getInstance(ctx).event`. */
    public final EventHandler event = new EventHandler();

    public static class EventHandler {
        public void pushNotificationEvent(Bundle extras) {
            record("pushNotificationEvent " + extras);
        }
    }

    /**
     * The context is ignored; CleverTap reads its account settings from the app's manifest through
     * it.
     */
    public static synchronized CleverTapAPI getInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public void pushEvent(String eventName) {
        record("pushEvent " + eventName);
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        record("pushEvent " + eventName + " " + eventActions);
    }

    public void pushProfile(Map<String, Object> profile) {
        record("pushProfile " + profile);
    }

    public void setLocation(Location location) {
        record("setLocation " + location);
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
        record("pushFcmRegistrationId " + fcmId + " " + register);
    }

    /** The calls recorded so far, oldest first. */
    public static synchronized List<String> recordedCalls() {
        return new ArrayList<>(recorded);
    }

    static synchronized void record(String call) {
        Log.d(TAG, call);
        if (recorded.size() >= 1000) {
            recorded.remove(0);
        }
        recorded.add(call);
    }
}
