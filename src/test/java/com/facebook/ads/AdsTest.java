/*
 * Exercises this package's banner and interstitial ad classes under Robolectric. A Recorder
 * listener appends each callback's name to events, so the tests can assert their order. Each test
 * idles the main looper after loadAd before checking what was recorded.
 */
package com.facebook.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aBannerLoadsIntoTheView() {
        AdView banner = new AdView(activity, "banner-placement", AdSize.BANNER_HEIGHT_50);
        banner.setAdListener(new Recorder());
        banner.loadAd();
        ShadowLooper.idleMainLooper();

        assertEquals("[loaded, impression]", events.toString());
        assertEquals(1, banner.getChildCount());
        // The expected height is 50 dp in pixels, rounded by Math.round, e.g. 75 at density 1.5.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density),
                banner.getChildAt(0).getLayoutParams().height);
        banner.destroy();
        // destroy removes the ad's view from the banner.
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void anInterstitialLoadsShowsOnceAndDismisses() {
        InterstitialAd interstitial = new InterstitialAd(activity, "interstitial-placement");
        interstitial.setAdListener(new Recorder());
        // Showing before any load fails and reports an error through the listener instead of a
        // display.
        assertFalse(interstitial.show());
        assertEquals("[error 2001: Ad not loaded]", events.toString());
        // Cleared so that the final check sees only events from the load onward.
        events.clear();

        interstitial.loadAd();
        ShadowLooper.idleMainLooper();
        assertTrue(interstitial.isAdLoaded());
        assertTrue(interstitial.show());
        // A successful show uses up the loaded ad, so isAdLoaded turns false and the second show
        // at the end fails.
        assertFalse(interstitial.isAdLoaded());
        // Dismissing the dialog that the show opened brings the dismissed callback once the looper
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();

        assertEquals("[loaded, displayed, impression, dismissed]", events.toString());
        assertFalse(interstitial.show());
    }

    private class Recorder implements InterstitialAdListener {
        @Override
        public void onError(Ad ad, AdError error) {
            // The error is appended in its string form, which the interstitial test expects as
            // code, colon and message.
            events.add("error " + error);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            events.add("loaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            events.add("clicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            events.add("impression");
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            events.add("displayed");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            events.add("dismissed");
        }
    }
}
