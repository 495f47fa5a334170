// Stand-in for the CleverTap SDK's ActivityLifecycleCallback (see CleverTapAPI): registering only
// records that the application was registered (once per application); nothing is tracked.
package com.clevertap.android.sdk;

import android.app.Application;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ActivityLifecycleCallback {
    private static final Set<Application> registered =
            Collections.newSetFromMap(new WeakHashMap<Application, Boolean>());

    public static synchronized void register(Application application) {
        if (application != null && registered.add(application)) {
            CleverTapAPI.record("ActivityLifecycleCallback.register " + application.getClass().getName());
        }
    }
}
