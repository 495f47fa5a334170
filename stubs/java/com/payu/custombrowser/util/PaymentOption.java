// Stand-in for the PayU custom browser SDK's PaymentOption (see CustomBrowser): the app-based
// payment options b reports on.
package com.payu.custombrowser.util;

public enum PaymentOption {
    PHONEPE,
    SAMSUNGPAY,
    TEZ
}
