/*
 * Connects the app to a UPI payment SDK that is reached only through reflection. a() loads
 * com.payu.upisdk.UpiWrapper by name and builds it with the InvocationHandler h. The three public
 * a overloads look up and invoke checkForPaymentAvailability, makePayment or verifyVpa on that
 * instance. Events come back as calls into h, which switches on the method name, logs
 * PayUAnalytics events when a payment config is stored, and forwards the event to the listener a
 * taken from the bean singleton. Only the payment entry point stores the activity, config,
 * analytics instance and c instance that h's logging reads.
 */
package com.payu.custombrowser.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.payu.custombrowser.PackageListDialogFragment;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.custombrowser.bean.CustomBrowserResultData;
import com.payu.custombrowser.util.PaymentOption;
import com.payu.custombrowser.util.c;
import com.payu.custombrowser.util.e;
import com.payu.payuanalytics.analytics.PayUAnalytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class b extends a {

    /**
     * Held as Object because its type is known only at runtime, so every call on it goes through
     * reflection. It is null until a() succeeds.
     */
    private Object upiWrapper;
    /**
     * Fetched with the cache name "local_cache_analytics" in the payment entry point, just after
     * e_2 is stored.
     */
    private PayUAnalytics c_3;
    /**
     * Activity of the last payment call; h uses its application context for analytics.
     */
    private Activity d;
    /**
     * Config of the last payment call. h checks it for null before each analytics entry and passes
     * its post data with "key" and "txnId" to f.a.
     */
    private CustomBrowserConfig e_2;
    private c f;
    /**
     * Last reflected Method; each entry point looks it up again, so it carries no state from one
     * call to the next.
     */
    private Method g;

    /**
     * Creates the UpiWrapper with h as its callback handler; on failure upiWrapper keeps its previous
     * value, possibly null, and callers then fail inside their own catch.
     */
    private void a() {
        try {
            ClassLoader classLoader = b.class.getClassLoader();
            // The UPI SDK class is looked up by name at runtime
            Class clazz = classLoader.loadClass("com.payu.upisdk.UpiWrapper");

            // getDeclaredConstructor together with setAccessible allows a non-public constructor
            // that takes a single InvocationHandler. If the SDK is absent from the classpath,
            // loadClass throws ClassNotFoundException into the catch below.
            Constructor wrapperConstructor = clazz.getDeclaredConstructor(
                    new Class[] {InvocationHandler.class});

            wrapperConstructor.setAccessible(true);

            // h is an instance field set during construction, so it is non-null by the time any
            // method calls a().
            upiWrapper = wrapperConstructor.newInstance(h);

            e.a("Class Name: " + getClass().getCanonicalName() + "UpiWrapper Initiated");

        } catch (Exception exception) {
            e.a("Class Name: " + getClass().getCanonicalName() + "Exception " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Asks the SDK whether a payment type can be used. The parameters arrive as key, hash, txnId,
     * paymentType and are passed on in the order key, txnId, paymentType, hash. Nothing is
     * returned; any answer can reach the listener only through h.
     */
    public void a(Context context, String key, String hash, String txnId, String
            paymentType) {
        e.a("paymentType " + paymentType);
        // The listener a is replaced only when the singleton has one registered; otherwise its
        // earlier value stays.
        if (com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback() != null) {
            a = com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback();
        }
        try {
            // Unlike the other entry points this always builds a fresh wrapper, replacing any
            // earlier upiWrapper.
            a();

            // getMethod needs this exact five-parameter public signature. A mismatch, or a null
            // upiWrapper after a failed a(), ends in the catch, which passes the message to e.a
            // and calls no listener.
            Method availabilityCheck = upiWrapper.getClass().getMethod("checkForPaymentAvailability", Context.class, String.class,
                    String.class, String.class, String.class);

            availabilityCheck.invoke(upiWrapper, context, key, txnId, paymentType, hash);

        } catch (Exception exception) {
            e.a("Class Name: " + getClass().getCanonicalName() + " Exception catch " + exception.getMessage());
            exception.printStackTrace();
        }

    }

    /**
     * Starts a payment. It stores the activity, config, a new c and the analytics instance for h,
     * then invokes makePayment by reflection. A wrapper is built only when none exists, so
     * repeated payments reuse one wrapper and handler.
     */
    public void a(Activity activity, CustomBrowserConfig config) {

        try {
            // A null config throws here inside the try, so the catch reports it to the listener as
            // a payment failure.
            e.a("Class Name: " + getClass().getCanonicalName() + "Make Payment params " + config.getPayuPostData() + " - -- -  " + config
                    .getIsPhonePeUserCacheEnabled() + " - --  " + config.getPaymentType());
            if (com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback() != null) {
                a = com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback();
            }
            if (upiWrapper == null) {
                a();
            }
            this.d = activity;
            this.f = new c();
            this.e_2 = config;
            c_3 = PayUAnalytics.getInstance(activity.getApplicationContext(), "local_cache_analytics");

            // The parameter list names the boxed Boolean and Integer classes, so getMethod finds
            // only an SDK method declared with exactly those wrapper types.
            g = upiWrapper.getClass().getMethod("makePayment", Activity.class, String.class, Boolean.class
                    , String.class, Integer.class, Integer.class, View.class, String.class);

            // The cache flag is inverted into a Boolean: getIsPhonePeUserCacheEnabled() returning
            // 0 passes true, and any other value passes false.
            g.invoke(upiWrapper, activity, config.getPayuPostData(), (config.getIsPhonePeUserCacheEnabled() == 0), config.getPaymentType(),
                    config.getMerchantResponseTimeout(), config.getGmsProviderUpdatedStatus(), config.getProgressDialogCustomView(), config.getPostURL());

        } catch (Exception exception) {
            e.a("Class Name: " + getClass().getCanonicalName() + "Exception make payment " + exception.getMessage());
            e.a("Class Name: " + getClass().getCanonicalName() + "Cause make payment " + exception.getCause());
            exception.printStackTrace();
            // The payment never started, so the listener is told it failed.
            if (a != null)
                a.onPaymentFailure("" + exception.getMessage(), null);
        }
    }

    /**
     * Sends a VPA check hash to the SDK's verifyVpa, building the wrapper on first use. A failure
     * goes only to e.a; nothing reaches the listener from here.
     */
    public void a(String fetchVpacheckHash) {

        try {
            e.a("Class Name: " + getClass().getCanonicalName() + "verifyVpa called with Hash" + fetchVpacheckHash);
            if (com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback() != null) {
                a = com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback();
            }
            if (upiWrapper == null) {
                a();
            }
            g = upiWrapper.getClass().getMethod("verifyVpa", String.class);

            g.invoke(upiWrapper, fetchVpacheckHash);

        } catch (Exception exception) {
            e.a("Class Name: " + getClass().getCanonicalName() + "Exception make payment " + exception.getMessage());
            e.a("Class Name: " + getClass().getCanonicalName() + "Cause make payment " + exception.getCause());
            exception.printStackTrace();
        }
    }

    /**
     * Dispatches SDK events on the method name, compared case-insensitively. Names that match no
     * branch are ignored.
     */
    private InvocationHandler h = new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            if (method.getName().equalsIgnoreCase("onPaymentOptionSuccess")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "   Success cb UpiWrapper " + args[0]);

                // Analytics need e_2, which only the payment entry point sets. A wrapper used only
                // for availability or VPA checks therefore skips this logging.
                if (e_2 != null) {
                    c_3.log(c.a(d.getApplicationContext(), "trxn_status", "success_transaction",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
                }
                if (a != null)
                    a.onPaymentSuccess("" + args[0], null);
            } else if (method.getName().equalsIgnoreCase("onPaymentOptionFailure")) {

                e.a("Failure cb Upiwrapper " + args[0]);
                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "trxn_status", "failure_transaction",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
                e.a("Class Name: " + getClass().getCanonicalName() + "CbListener " + a);
                if (a != null)
                    a.onPaymentFailure("" + args[0], null);
            } else if (method.getName().equalsIgnoreCase("onUpiErrorReceived")) {

                e.a("Failure cb Upiwrapper " + args[0]);
                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "trxn_status", "failure_transaction",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
                e.a("Class Name: " + getClass().getCanonicalName() + "CbListener " + a);
                if (a != null) {
                    // args[0] is unboxed to an int and args[1] is turned into a string, so the
                    // first argument must be a non-null Integer.
                    a.onCBErrorReceived((int) args[0], "" + args[1]);
                }
            } else if (method.getName().equalsIgnoreCase("onPaymentOptionInitialisationSuccess")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "Payment Option cbInit Success");

                CustomBrowserResultData result = new CustomBrowserResultData();
                result.setPaymentOption(PaymentOption.PHONEPE);
                e.a("Class Name: " + getClass().getCanonicalName() + "paymentoptioninitsuccess  type>> " + result.getPaymentOption());
                result.setPaymentOptionAvailable(true);
                if (a != null) {
                    a.isPaymentOptionAvailable(result);
                }
            } else if (method.getName().equalsIgnoreCase("isPaymentOptionAvailable")) {


                e.a("Class Name: " + getClass().getCanonicalName() + "Payment Option isPaymentOptionAvailable cb");
                CustomBrowserResultData result = new CustomBrowserResultData();

                e.a("Class Name: " + getClass().getCanonicalName() + "paymentoption available cb type>> " + args[1] + "" + (Boolean) args[0]);

                // The option code is compared exactly and case-sensitively: "PPINTENT" gives
                // PHONEPE, "SAMPAY" gives SAMSUNGPAY and "Tez" gives TEZ. Any other code leaves
                // the option at CustomBrowserResultData's initial value, and that value is still
                // stored in the singleton. Example: args (true, "Tez") yield TEZ, available true,
                // error message "Tez".
                if ((args[1]).toString().equals("PPINTENT")) {
                    result.setPaymentOption(PaymentOption.PHONEPE);

                } else if ((args[1]).toString().equals("SAMPAY")) {
                    result.setPaymentOption(PaymentOption.SAMSUNGPAY);
                } else if ((args[1]).toString().equals("Tez")) {
                    result.setPaymentOption(PaymentOption.TEZ);
                }
                result.setPaymentOptionAvailable((Boolean) args[0]);
                com.payu.custombrowser.bean.b.SINGLETON.setPaymentOption(result.getPaymentOption());
                result.setErrorMessage("" + args[1]);
                if (a != null) {
                    a.isPaymentOptionAvailable(result);
                }
            }
            // Unlike onPaymentOptionFailure, this passes args[1] as a second string as well; a
            // null args[1] becomes "null" through concatenation.
            if (method.getName().equalsIgnoreCase("onPaymentFailure")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "onPayment Failure UpiWrapper Cb " + args[0]);


                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "trxn_status", "failure_transaction",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
                // a holds the global callback whenever one was registered at an entry method.
                if (a != null)
                    a.onPaymentFailure("" + args[0], "" + args[1]);

            }
            if (method.getName().equalsIgnoreCase("onPaymentSuccess")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "onPayment Success UpiWrapper Cb " + args[0]);

                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "trxn_status", "success_transaction",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));

                // Both arguments are concatenated into strings, so null values arrive as "null".
                a.onPaymentSuccess("" + args[0], "" + args[1]);

            } else if (method.getName().equalsIgnoreCase("onPaymentTerminate")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "onPaymentTerminate UpiWrapper Cb ");
                // The listener is notified before the analytics entry is written; the other
                // branches log first.
                a.onPaymentTerminate();
                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "trxn_status", "failure_transaction",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
            } else if (method.getName().equalsIgnoreCase("onPaymentOptionInitialisationSuccess")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "PAYMENT_OPTION_INIT_SUCCESS");
                CustomBrowserResultData result = new CustomBrowserResultData();
                result.setPaymentOption(PaymentOption.PHONEPE);
                result.setPaymentOptionAvailable(true);
                a.isPaymentOptionAvailable(result);
                com.payu.custombrowser.bean.b.SINGLETON.setPaymentOption(PaymentOption.PHONEPE);

            } else if (method.getName().equalsIgnoreCase("onPaymentOptionInitialisationFailure")) {

                e.a("Class Name: " + getClass().getCanonicalName() + "PAYMENT_OPTION_INIT_FAILURE type>> " + args[1]);
                CustomBrowserResultData result = new CustomBrowserResultData();

                // Matching uses lower-cased substrings tried in the order tez, ppintent, sampay,
                // so the first match wins. Example: "Tez app not found" becomes "tez app not
                // found" and selects TEZ.
                if (args[1] != null) {
                    String description = (String) args[1];
                    e.a("Check description " + description.toLowerCase());
                    String lowerDescription = description.toLowerCase();

                    if (lowerDescription.contains("tez")) {
                        result.setPaymentOption(PaymentOption.TEZ);
                    } else if (lowerDescription.contains("ppintent")) {
                        result.setPaymentOption(PaymentOption.PHONEPE);
                    } else if (lowerDescription.contains("sampay")) {
                        result.setPaymentOption(PaymentOption.SAMSUNGPAY);
                    }
                }
                // Runs even when no substring matched or the description was null; in the null
                // case the error message becomes "null" through concatenation.
                com.payu.custombrowser.bean.b.SINGLETON.removePaymentOption(result.getPaymentOption());
                result.setPaymentOptionAvailable(false);
                result.setErrorMessage("" + args[1]);
                a.isPaymentOptionAvailable(result);
            } else if (method.getName().equalsIgnoreCase("onVpaEntered")) {
                e.a("Class Name: " + getClass().getCanonicalName() + "Check Validilty upiwrapper cb");
                PackageListDialogFragment upiPackageListDialogBox = new PackageListDialogFragment();
                // The listener receives args[0] as a string along with a new
                // PackageListDialogFragment.
                a.onVpaEntered("" + args[0], upiPackageListDialogBox);
            } else if (method.getName().equalsIgnoreCase("onBackApprove")){
                e.a("Class Name: " + getClass().getCanonicalName() + "On Back Approve");
                // Back-button choices are logged under "user_input" rather than the "trxn_status"
                // used for transaction outcomes.
                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "user_input", "back_button_ok",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
                a.onBackApprove();
            } else if(method.getName().equalsIgnoreCase("onBackDismiss")){
                e.a("Class Name: " + getClass().getCanonicalName() + "On Back Dismiss");
                if (e_2 != null)
                    c_3.log(c.a(d.getApplicationContext(), "user_input", "back_button_cancel",
                            null, f.a(e_2.getPayuPostData(), "key"), f.a(e_2.getPayuPostData(),
                                    "txnId"), null));
                a.onBackDismiss();
            } else if(method.getName().equalsIgnoreCase("onBackButton")){
                e.a("Class Name: " + getClass().getCanonicalName() + "On Back Button");
                // args[0] must be an android.app.AlertDialog.Builder, the type imported here; any
                // other object makes the cast throw ClassCastException out of invoke.
                a.onBackButton((AlertDialog.Builder) args[0]);
            }

            // Every event, handled or not, returns null to the SDK.
            return null;
        }
    };
}
