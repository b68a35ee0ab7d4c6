/*
 * Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (firebase-dynamic-links).
 * Why: the real getDynamicLink fails on this host (ApiException 17, "DynamicLinks.API is not
 * available on this device"); see FirebaseDynamicLinks.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** The deep link carried by a dynamic link. */
public class PendingDynamicLinkData {
    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
