// Stand-in for the PayU custom browser SDK's helper util.c (see CustomBrowser): reads one field of
// URL-encoded post data, and builds the JSON of an analytics event.
package com.payu.custombrowser.util;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class c {
    /** The decoded value of field key in "k1=v1&k2=v2" post data; "" when absent. */
    public String a(String postData, String key) {
        if (postData != null) {
            for (String pair : postData.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                if (name.equals(key)) {
                    try {
                        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (UnsupportedEncodingException impossible) {
                        throw new IllegalStateException(impossible);
                    }
                }
            }
        }
        return "";
    }

    /** An analytics event as JSON text, for PayUAnalytics.log. */
    public static String a(Context context, String eventKey, String eventValue, String bank,
                           String merchantKey, String txnId, String pgType) {
        JsonObject event = new JsonObject();
        event.addProperty("event_key", eventKey);
        event.addProperty("event_value", eventValue);
        event.addProperty("bank", bank);
        event.addProperty("merchant_key", merchantKey);
        event.addProperty("txnid", txnId);
        event.addProperty("pg_type", pgType);
        event.addProperty("package_name", context.getPackageName());
        event.addProperty("ts", System.currentTimeMillis());
        return event.toString();
    }
}
