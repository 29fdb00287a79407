/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
