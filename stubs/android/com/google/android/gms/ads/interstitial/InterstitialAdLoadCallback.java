/*
 * Stand-in for the class of the same name in Google Mobile Ads (play-services-ads).
 * Why: the only served versions of that SDK cannot be used here (19.0.1 has no static
 * InterstitialAd.load, 25.5.0 does not resolve, and a real AdView's load fails after about a
 * minute without network). This stand-in never serves an ad; it keeps only what the app calls.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Receives the outcome of InterstitialAd.load, on the main thread.
 */
public abstract class InterstitialAdLoadCallback {
    public abstract void onAdLoaded(InterstitialAd interstitialAd);

    /** Called when no ad was loaded. The base class has nothing to clean up (as in the real SDK). */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
