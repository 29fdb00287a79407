/*
 * Tests the static InterstitialAdManager: init with an activity, getInstance, listeners and
 * release. The first test loads an ad, shows it once, records the shown and dismissed callbacks in
 * order in events and finds a new ad ready. The second test makes the first load fail with no
 * active network and finds the load retried 25 s later.
 */
package com.zalberel.policeradiolib.ads;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {
    /**
     * Callback names in arrival order; the asserts compare its string form.
     */
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() {
        // The manager is a static instance, so it is released after each test and the next init
        // starts fresh.
        InterstitialAdManager.release();
    }

    @Test
    public void anAdLoadsShowsOnceAndTellsListenersOfShownAndDismissed() {
        settle();
        InterstitialAdManager.init(Robolectric.buildActivity(Activity.class).setup().get());
        InterstitialAdManager ads = InterstitialAdManager.getInstance();
        ads.addListener(listener());
        ShadowLooper.idleMainLooper();
        assertTrue(ads.isAdReady());

        // One ad shows once: a second showAd in a row returns false.
        assertTrue(ads.showAd());
        assertFalse(ads.showAd());
        assertEquals("[shown]", events.toString());
        // Three seconds on, the dismissed callback has come and a new ad is ready.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("[shown, dismissed]", events.toString());
        assertTrue(ads.isAdReady());
    }

    @Test
    public void aFailedLoadIsRetriedAfterTwentyFiveSeconds() {
        settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network is saved so it can be restored after the failed load.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        InterstitialAdManager.init(activity);
        InterstitialAdManager ads = InterstitialAdManager.getInstance();
        ShadowLooper.idleMainLooper();
        assertFalse(ads.isAdReady());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // At 24 s the retry hasn't run yet; one more second reaches the 25 s mark and the ad
        // loads.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        assertFalse(ads.isAdReady());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ads.isAdReady());
    }

    private InterstitialListener listener() {
        return new InterstitialListener() {
            @Override
            public void onShown() {
                events.add("shown");
            }

            @Override
            public void onDismissed() {
                events.add("dismissed");
            }
        };
    }
}
