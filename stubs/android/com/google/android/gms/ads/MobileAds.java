/*
 * Stand-in for the class of the same name in Google Mobile Ads (play-services-ads).
 * Why: the only served versions of that SDK cannot be used here (19.0.1 has no static
 * InterstitialAd.load, 25.5.0 does not resolve, and a real AdView's load fails after about a
 * minute without network). This stand-in never serves an ad; it keeps only what the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Entry point of the ad SDK. There are no mediation adapters to start, so initialisation is
 * complete at once; the listener is called on the main thread, as the real SDK does, whatever
 * thread initialize was called on.
 */
public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final InitializationStatus status = new InitializationStatus() {
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(status);
            }
        });
    }
}
