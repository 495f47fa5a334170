// Stand-in for the PayU custom browser SDK's debug logger util.e (see CustomBrowser).
package com.payu.custombrowser.util;

import android.util.Log;

public class e {
    private static final String TAG = "PayUCustomBrowser";

    public static void a(String message) {
        Log.d(TAG, message);
    }
}
