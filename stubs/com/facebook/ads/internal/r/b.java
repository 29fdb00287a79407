/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.r;

/**
 * Placement types.
 */
public enum b {
    BANNER,
    INTERSTITIAL
}
