// Stand-in for the PayU custom browser SDK's process-wide state bean.b (see CustomBrowser): the
// callback registered by the last payment, and the payment options found available.
package com.payu.custombrowser.bean;

import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.util.PaymentOption;

import java.util.EnumSet;
import java.util.Set;

public enum b {
    SINGLETON;

    private PayUCustomBrowserCallback payuCustomBrowserCallback;
    private final Set<PaymentOption> paymentOptions = EnumSet.noneOf(PaymentOption.class);

    public synchronized PayUCustomBrowserCallback getPayuCustomBrowserCallback() {
        return payuCustomBrowserCallback;
    }

    public synchronized void setPayuCustomBrowserCallback(PayUCustomBrowserCallback callback) {
        this.payuCustomBrowserCallback = callback;
    }

    /** Marks an option available; an unknown (null) option is ignored. */
    public synchronized void setPaymentOption(PaymentOption option) {
        if (option != null) {
            paymentOptions.add(option);
        }
    }

    public synchronized void removePaymentOption(PaymentOption option) {
        if (option != null) {
            paymentOptions.remove(option);
        }
    }
}
