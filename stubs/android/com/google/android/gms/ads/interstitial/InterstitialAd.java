/*
 * Stand-in for the class of the same name in Google Mobile Ads (play-services-ads).
 * Why: the only served versions of that SDK cannot be used here (19.0.1 has no static
 * InterstitialAd.load, 25.5.0 does not resolve, and a real AdView's load fails after about a
 * minute without network). This stand-in never serves an ad; it keeps only what the app calls.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full-screen ad. load never yields one here: every load ends in onAdFailedToLoad with
 * ERROR_CODE_NO_FILL, posted on the main looper as the real SDK delivers its callbacks.
 */
public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                "No ad served for " + adUnitId + ": this build has no ad SDK.",
                "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
