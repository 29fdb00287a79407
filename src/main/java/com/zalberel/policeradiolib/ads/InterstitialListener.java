package com.zalberel.policeradiolib.ads;

/**
 * Interface to listen to events related to the display
 * of interstitial ads.
 *
 */
public interface InterstitialListener {

    /**
     * Called for each registered listener after the ad is shown.
     */
    void onShown();
    /**
     * Called after the ad is dismissed, before the next ad starts loading.
     */
    void onDismissed();

}
