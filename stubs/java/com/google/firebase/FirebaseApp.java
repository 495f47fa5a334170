// Stand-in for Firebase's FirebaseApp (firebase-common; the rest of the Firebase family used here is
// not served, so the whole family lives in stubs/ around this one app): holds the application
// context that the other Firebase stand-ins (e.g. FirebaseInstanceId) use.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Initialises the default app once per application; later calls from the same application
     * return the same app. A new application (a new process, as each Robolectric test has) gets a
     * new app, and with it fresh Firebase data.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application replaces the default app; Firebase returns the first default app
        // again.
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException(
                    "Default FirebaseApp is not initialized; call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
