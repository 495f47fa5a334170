// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (firebase-dynamic-links; kept in
// stubs/ with the rest of the Firebase family): the deep link an incoming dynamic link carried.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
