/*
 * Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links).
 * Why: the real getDynamicLink fails on this host (ApiException 17, "DynamicLinks.API is not
 * available on this device": it needs Google Play services). This stand-in reads long-form
 * dynamic links itself: a link on the app's dynamic-link domain whose "link" query parameter
 * holds the deep link, e.g. https://pay-link.example/?link=https://pay-link.example/123 gives the
 * deep link https://pay-link.example/123. Short links would need the link server to resolve them,
 * so they, and launches carrying no such link, complete with null, as the real SDK does when
 * there is no dynamic link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    /** Host of the app's dynamic links. */
    static final String DYNAMIC_LINK_DOMAIN = "pay-link.example";

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** Completes with the link the intent carries, or with null when it carries none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && DYNAMIC_LINK_DOMAIN.equals(data.getHost())) {
            String link = data.getQueryParameter("link");
            if (link != null && !link.isEmpty()) {
                return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
            }
        }
        return Tasks.forResult(null);
    }
}
