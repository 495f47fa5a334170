/*
 * Turns failed Retrofit responses and client-side network exceptions into messages for the user
 * and crash reports. handleHttpNetworkResponse reads the message of an AuthErrorResponse from the
 * error body. It then picks a status handler, which may toast that message or a string-resource
 * fallback, and sends a non-fatal Crashlytics report with the current child id, URL, status and
 * message. handleClientNetworkException is separate from that path and shows an alert dialog
 * chosen by the exception type. Every member is static and no mutable state is kept between calls.
 */
package com.belvavik.android.network;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.belvavik.android.R;
import com.belvavik.android.common.AuthErrorResponse;
import com.belvavik.android.config.LattuPreferenceManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class HttpResponseHandler {

    private static final String TAG = "ErrorHandler";

    private static final Gson gson = new Gson();

    /**
     * Returns the server's message, or "" when the body cannot be read or parsed. Status codes
     * other than 400 to 404 and 500 get no handler and no toast, but they are still logged and
     * their message returned. Example: a 409 whose body parses to the message "Already exists"
     * returns "Already exists" without a toast.
     */
    public static String handleHttpNetworkResponse(final Response response,
                                                   boolean showToast,
                                                   Context context, Parcelable requestData) {
        int statusCode = response.code();
        String networkResponse = "";
        try {
            // A missing error body or unparsable JSON throws here; networkResponse stays "" and
            // the switch below shows the status's generic message.
            networkResponse = new Gson().fromJson(
                    response.errorBody().string(), AuthErrorResponse.class)
                    .getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            switch (statusCode) {
                case 400:
                    handleHttp400Status(networkResponse, showToast, context);
                    break;
                case 401:
                    handleHttp401Status(networkResponse, showToast, context);
                    break;
                case 402:
                    handleHttp402Status(networkResponse, showToast, context);
                    break;
                case 403:
                    handleHttp403Status(networkResponse, showToast, context);
                    break;
                case 404:
                    handleHttp404Status(networkResponse, showToast, context);
                    break;
                case 500:
                    // Server errors always show the generic message
                    handleHttp500Status("", showToast, context);
                    break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Runs after the tries, so the error is logged even when parsing failed; networkResponse is
        // then "".
        logNetworkError(response, requestData, networkResponse, context);
        return networkResponse;
    }

    /**
     * A null context drops the message without error.
     */
    private static void displayToast(String toastMessage, Context context) {
        if(context == null) return;
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Falls back to the bad_request_400 string only when the parsed message is null or empty, and
     * toasts only when showToast is true. The 401 to 404 handlers follow the same steps.
     */
    private static void handleHttp400Status(String networkResponse, Boolean showToast, Context context) {
        if(TextUtils.isEmpty(networkResponse)) {
            networkResponse = context.getResources().getString(R.string.bad_request_400);
        }
        if(showToast) {
            displayToast(networkResponse, context);
        }
    }

    private static void handleHttp401Status(String networkResponse, Boolean showToast, Context context) {
        if(TextUtils.isEmpty(networkResponse)) {
            networkResponse = context.getResources().getString(R.string.bad_request_400);
        }
        if(showToast) {
            displayToast(networkResponse, context);
        }
    }

    private static void handleHttp402Status(String networkResponse, Boolean showToast, Context context) {
        if(TextUtils.isEmpty(networkResponse)) {
            networkResponse = context.getResources().getString(R.string.bad_request_400);
        }
        if(showToast) {
            displayToast(networkResponse, context);
        }
    }

    private static void handleHttp403Status(String networkResponse, Boolean showToast, Context context) {
        if(TextUtils.isEmpty(networkResponse)) {
            networkResponse = context.getResources().getString(R.string.bad_request_400);
        }
        if(showToast) {
            displayToast(networkResponse, context);
        }
    }

    private static void handleHttp404Status(String networkResponse, Boolean showToast, Context context) {
        if(TextUtils.isEmpty(networkResponse)) {
            networkResponse = context.getResources().getString(R.string.bad_request_400);
        }
        if(showToast) {
            displayToast(networkResponse, context);
        }
    }

    private static void handleHttp500Status(String networkResponse, Boolean showToast, Context context) {
        if(TextUtils.isEmpty(networkResponse)) {
            networkResponse = context.getResources().getString(R.string.bad_request_500);
        }
        if(showToast) {
            displayToast(networkResponse, context);
        }
    }

    /**
     * SocketTimeoutException and ConnectException both extend IOException, so any IOException gets
     * the no-internet message; a null or any other Throwable gets the generic one. The empty catch
     * swallows any RuntimeException from building the dialog, and then no dialog appears.
     */
    public static void handleClientNetworkException(Throwable t, Context context) {
        try {
            if (t != null && (t instanceof IOException || t instanceof SocketTimeoutException || t instanceof ConnectException)) {
                showAlertDialog(context, R.string.no_internet_msg);
            } else {
                showAlertDialog(context, R.string.something_went_wrong_msg);
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Example: child 7, status 404 and message "Not found" give "CHILD_ID: 7, URL: ..., Status
     * Code: 404, Network Response: Not found". When requestData is present, ", Request Data: " and
     * its toString are appended.
     */
    private static void logNetworkError(Response response, Parcelable requestData,
                                  String networkResponse, Context context) {
        int userId = new LattuPreferenceManager(context).getCurrentChildId();
        String url = response.raw().request().url().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("CHILD_ID: ").append(userId)
                .append(", URL: ").append(url)
                .append(", Status Code: ").append(response.code())
                .append(", Network Response: ").append(networkResponse);
        if(requestData != null) {
            sb.append(", Request Data: ").append(requestData);
        }
        // A child id of 0 sets no Crashlytics user identifier.
        if (userId != 0) {
            Crashlytics.setUserIdentifier(String.valueOf(userId));
        }
        // The summary travels as the message of a non-fatal exception report; nothing is thrown to
        // the caller.
        Crashlytics.logException(new Exception(sb.toString()));
    }

    /**
     * context must be an Activity. The cast throws ClassCastException for any other context, and a
     * null context fails at getString; handleClientNetworkException catches both.
     */
    private static void showAlertDialog(Context context, int resIdentifier) {
        showDialog((Activity) context, context.getString(resIdentifier));
    }

    /**
     * A null or destroyed activity shows nothing. The dialog has an empty title and an "Ok" button
     * with a null listener, which only dismisses it.
     */
    private static void showDialog(final Activity context, String dialogMessage) {
        if(context != null && !context.isDestroyed()) {
            new AlertDialog.Builder(context, R.style.AlertDialogAppCompat)
                    .setTitle("")
                    .setMessage(dialogMessage)
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        }
    }
}
