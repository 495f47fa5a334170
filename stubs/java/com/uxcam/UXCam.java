// Stand-in for the UXCam session-recording SDK (not served): records the calls in memory (and
// Log.d); nothing is recorded on screen or uploaded.
package com.uxcam;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UXCam {
    private static final String TAG = "UXCamStandIn";
    private static final List<String> recorded = new ArrayList<>();

    public static void startWithKey(String appKey) {
        record("startWithKey " + appKey);
    }

    public static void setMultiSessionRecord(boolean multiSession) {
        record("setMultiSessionRecord " + multiSession);
    }

    public static void startNewSession() {
        record("startNewSession");
    }

    public static void stopSessionAndUploadData() {
        record("stopSessionAndUploadData");
    }

    /** The calls recorded so far, oldest first. */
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
