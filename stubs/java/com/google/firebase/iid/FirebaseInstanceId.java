// Stand-in for Firebase Instance ID (firebase-iid; kept in stubs/ with the rest of the Firebase
// family so that the one FirebaseApp stand-in serves it): a random id and token made on first use
// and kept in the app's shared preferences, so they stay the same for the install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id_stand_in";
    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The install's instance id (22 characters, like the real ids). */
    public String getId() {
        return stored("id", 22);
    }

    /** The install's messaging token. */
    public String getToken() {
        // This is never null here, while the real getToken returns null until a token has been
        // fetched.
        return getId() + ":" + stored("token", 64);
    }

    private synchronized String stored(String name, int length) {
        String value = prefs.getString(name, null);
        if (value == null) {
            StringBuilder sb = new StringBuilder();
            while (sb.length() < length) {
                sb.append(UUID.randomUUID().toString().replace("-", ""));
            }
            value = sb.substring(0, length);
            prefs.edit().putString(name, value).apply();
        }
        return value;
    }
}
