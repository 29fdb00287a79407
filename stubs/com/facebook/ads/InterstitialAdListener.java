/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
