// Stand-in for the PayU custom browser SDK's PackageListDialogFragment (see CustomBrowser): the
// dialog the SDK hands to onVpaEntered for choosing a UPI app; the stand-in has no UPI apps to list.
package com.payu.custombrowser;

import androidx.fragment.app.DialogFragment;

public class PackageListDialogFragment extends DialogFragment {
}
