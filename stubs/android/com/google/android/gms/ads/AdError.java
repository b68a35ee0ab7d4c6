/*
 * Stand-in for the class of the same name in Google Mobile Ads (play-services-ads).
 * Why: the only served versions of that SDK cannot be used here (19.0.1 has no static
 * InterstitialAd.load, 25.5.0 does not resolve, and a real AdView's load fails after about a
 * minute without network). This stand-in never serves an ad; it keeps only what the app calls.
 */
package com.google.android.gms.ads;

/**
 * An error reported by the ad SDK: code, message and the domain that raised it.
 */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }
}
