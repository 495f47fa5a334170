// Stand-in for the PayU custom browser SDK (the registry serves only payu-custom-browser 7.10.1,
// whose internals differ from what the project's com.payu.custombrowser.b.b was written against):
// the superclass of b, holding the merchant's callback that b notifies.
package com.payu.custombrowser.b;

import com.payu.custombrowser.PayUCustomBrowserCallback;

public abstract class a {
    protected PayUCustomBrowserCallback a;
}
