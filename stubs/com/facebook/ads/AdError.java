/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads;

import com.facebook.ads.internal.r.c;

public class AdError {
    /**
     * Show was called before an ad was loaded.
     */
    public static final AdError e = new AdError(2001, "Ad not loaded");

    private final int errorCode;
    private final String errorMessage;

    private AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static AdError a(c error) {
        return new AdError(error.a(), error.b());
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
