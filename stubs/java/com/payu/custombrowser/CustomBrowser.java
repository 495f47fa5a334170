// Stand-in for the PayU custom browser SDK's entry point CustomBrowser (the registry serves only
// payu-custom-browser 7.10.1, and no payment gateway is reachable): takes the payment request and
// answers the callback on the main looper with a PayU-style response built from the request.
// The answer is "failure" (unpaid) unless a test has called setTestResult(true); nothing else
// can make it answer paid.
package com.payu.custombrowser;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.custombrowser.util.c;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class CustomBrowser {
    private static volatile boolean testPaid;
    private static final Random random = new Random();

    /** For tests only: whether the next payments are answered as paid (true) or failed (false, the default). */
    public static void setTestResult(boolean paid) {
        testPaid = paid;
    }

    /**
     * The activity is ignored and no browser opens, whereas the real SDK opens its payment page.
     */
    public void addCustomBrowser(Activity activity, CustomBrowserConfig config,
                                 final PayUCustomBrowserCallback callback) {
        com.payu.custombrowser.bean.b.SINGLETON.setPayuCustomBrowserCallback(callback);
        final boolean paid = testPaid;
        final String response = response(config, paid);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onPaymentSuccess(response, null);
            } else {
                callback.onPaymentFailure(response, null);
            }
        });
    }

    /** {status, message, result{...the transaction...}, errorCode, responseCode}, as JSON text. */
    private static String response(CustomBrowserConfig config, boolean paid) {
        c post = new c();
        String postData = config.getPayuPostData();
        JsonObject result = new JsonObject();
        // mihpayid and bank_ref_num are random numbers here, while real ones come from the PayU
        // gateway.
        result.addProperty("mihpayid", String.valueOf(1_000_000_000L + random.nextInt(Integer.MAX_VALUE)));
        result.addProperty("mode", "CC");
        result.addProperty("status", paid ? "success" : "failure");
        result.addProperty("unmappedstatus", paid ? "captured" : "failed");
        result.addProperty("key", orElse(post.a(postData, "key"), config.getMerchantKey()));
        result.addProperty("txnid", orElse(post.a(postData, "txnid"), config.getTransactionID()));
        for (String field : new String[] {"amount", "productinfo", "firstname", "email", "phone", "hash"}) {
            result.addProperty(field, post.a(postData, field));
        }
        result.addProperty("addedon",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        result.addProperty("bank_ref_num", paid ? String.valueOf(100_000L + random.nextInt(900_000)) : "");
        result.addProperty("error_Message", paid ? "No Error" : "Transaction failed");

        JsonObject response = new JsonObject();
        response.addProperty("status", paid ? 1 : 0);
        response.addProperty("message", paid ? "Transaction successful" : "Transaction failed");
        response.add("result", result);
        response.addProperty("errorCode", paid ? "" : "E308");
        response.addProperty("responseCode", paid ? "SUCCESS" : "FAILURE");
        return response.toString();
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
