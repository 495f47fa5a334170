// Stand-in for the PayU custom browser SDK's CustomBrowserConfig (see CustomBrowser): the payment
// request: merchant key, transaction id, the URL-encoded post data ("key=..&txnid=..&amount=..&
// productinfo=..&firstname=..&email=..&phone=..&hash=..") and the payment URL.
package com.payu.custombrowser.bean;

import android.view.View;

/**
 * Carries a payment request: the key and transaction id fixed at construction, post data and post
 * URL set later; no setter exists for the other fields, so their getters return these defaults.
 */
public class CustomBrowserConfig {
    private final String merchantKey;
    private final String transactionID;
    private String payuPostData;
    private String postURL;
    private String paymentType;
    private int isPhonePeUserCacheEnabled = 1;
    private int merchantResponseTimeout;
    private int gmsProviderUpdatedStatus = -1;
    private View progressDialogCustomView;

    public CustomBrowserConfig(String merchantKey, String transactionID) {
        this.merchantKey = merchantKey;
        this.transactionID = transactionID;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getPayuPostData() {
        return payuPostData;
    }

    public void setPayuPostData(String payuPostData) {
        this.payuPostData = payuPostData;
    }

    public String getPostURL() {
        return postURL;
    }

    public void setPostURL(String postURL) {
        this.postURL = postURL;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public int getIsPhonePeUserCacheEnabled() {
        return isPhonePeUserCacheEnabled;
    }

    public int getMerchantResponseTimeout() {
        return merchantResponseTimeout;
    }

    public int getGmsProviderUpdatedStatus() {
        return gmsProviderUpdatedStatus;
    }

    public View getProgressDialogCustomView() {
        return progressDialogCustomView;
    }
}
