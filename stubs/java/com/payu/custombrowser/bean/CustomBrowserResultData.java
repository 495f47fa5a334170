// Stand-in for the PayU custom browser SDK's CustomBrowserResultData (see CustomBrowser): whether a
// payment option (PhonePe, Samsung Pay, Tez) is available, reported to isPaymentOptionAvailable.
package com.payu.custombrowser.bean;

import com.payu.custombrowser.util.PaymentOption;

public class CustomBrowserResultData {
    private PaymentOption paymentOption;
    private boolean paymentOptionAvailable;
    private String errorMessage;

    public PaymentOption getPaymentOption() {
        return paymentOption;
    }

    public void setPaymentOption(PaymentOption paymentOption) {
        this.paymentOption = paymentOption;
    }

    public void setPaymentOptionAvailable(boolean paymentOptionAvailable) {
        this.paymentOptionAvailable = paymentOptionAvailable;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
