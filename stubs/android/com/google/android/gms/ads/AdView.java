/*
 * Stand-in for the class of the same name in Google Mobile Ads (play-services-ads).
 * Why: the only served versions of that SDK cannot be used here (19.0.1 has no static
 * InterstitialAd.load, 25.5.0 does not resolve, and a real AdView's load fails after about a
 * minute without network). This stand-in never serves an ad; it keeps only what the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A banner slot. It never gets an ad, so it shows nothing and, like a real AdView holding no ad,
 * takes no space unless the layout gives it a fixed size.
 */
public class AdView extends View {
    private static final String TAG = "AdView";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts a load that, with no ad SDK here, ends with no ad: the slot stays empty. */
    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "No ad served: this build has no ad SDK; the banner stays empty.");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
