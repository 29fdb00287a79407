/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.b;

/**
 * A loaded ad.
 */
public class a_2 {
    private final long loadedAt;

    public a_2(long loadedAt) {
        this.loadedAt = loadedAt;
    }

    /**
     * When the ad was loaded, in milliseconds.
     */
    public long a() {
        return loadedAt;
    }
}
