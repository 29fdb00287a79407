/*
 * Keeps one MoPub interstitial loaded for the process, shows it on request and passes shown and
 * dismissed events on to registered listeners. init builds the single instance, which starts
 * loading at once and registers an application-level receiver for the app config changed
 * broadcast; release unregisters that receiver and destroys the ad. Each load is gated by the
 * install tracker's shouldShowInterstitial check and by the loading flag. That flag stays set from
 * a successful load() call until MoPub reports loaded or failed. A failure discards the ad object
 * and retries after 25 seconds, and a dismissal loads the next ad.
 */
package com.zalberel.policeradiolib.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.util.Analytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.HashSet;
import java.util.Set;

public class InterstitialAdManager implements MoPubInterstitial.InterstitialAdListener {

    /**
     * This is null before init and after release, so callers of getInstance must allow for that.
     */
    private static InterstitialAdManager instance = null;

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    /**
     * The constructor starts the first load straight away, so the install tracker and config must
     * already be usable when this runs.
     */
    public static void init(Activity activity) {
        instance = new InterstitialAdManager(activity);
    }

    public static void release() {
        if (instance != null) {
            instance.teardown();
            instance = null;
        }
    }

    /**
     * Because this is a set, adding the same listener twice still notifies it only once.
     */
    private Set<InterstitialListener> listeners = new HashSet<InterstitialListener>();

    /**
     * It is created without a Looper argument, so retries are posted to the thread that
     * constructed the manager, the one init ran on.
     */
    private Handler handler = new Handler();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };

    private MoPubInterstitial interstitialAd;
    private Activity activity;
    private boolean loading;
    private PoliceRadioApplication app;

    /**
     * The receiver only loads when interstitials are allowed and no ready ad is held; loadAd also
     * returns early while a load is pending.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app.getInstallTracker().shouldShowInterstitial()) {
                 if (!isAdReady()) {
                     loadAd();
                 }
            }
        }
    };

    private InterstitialAdManager(Activity activity) {
        this.activity = activity;
        this.app = (PoliceRadioApplication)this.activity.getApplication();

        // Initialize and load the interstitial ad
        loadAd();

        // Listen for app config changes so we can load the ad
        // if we weren't able to earlier.
        app.registerReceiver(connectivityReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
    }

    /**
     * destroyAd also cancels any queued retry, so no load runs after release.
     */
    private void teardown() {
        destroyAd();
        app.unregisterReceiver(connectivityReceiver);
    }

    private void destroyAd() {
        cancelReload();
        if (interstitialAd != null) {
            // The listener is cleared before destroy so that callbacks from the discarded ad no
            // longer reach this manager.
            interstitialAd.setInterstitialAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    /**
     * The constructor, the receiver, showAd, a dismissal and the retry runnable all call this; the
     * two guards below turn extra calls into early returns.
     */
    private void loadAd() {

        // Not online yet, so don't try to load the ad -- the receiver
        // will load it later.
        if (!app.getInstallTracker().shouldShowInterstitial()) {
            return;
        }

        // Don't reload, wait for callback.
        if (loading) {
            return;
        }

        // loading is set only after load() returns, so if the constructor or load() throws, the
        // flag stays false and the next trigger tries again.
        try {

            // The same ad object is reused across loads and is only created again after destroyAd
            // has cleared it, for example after a failure.
            if (interstitialAd == null) {
                interstitialAd = new MoPubInterstitial(activity, getAdUnitId());
                interstitialAd.setInterstitialAdListener(this);
            }

            interstitialAd.load();
            loading = true;

        } catch (Exception e) {
            Log.w("InterstitialAdManager", "Error loading interstitial ad", e);
            Analytics.logError("InterstitialAdManager.loadAd", "Error loading interstitial ad", e);
        }

    }

    private String getAdUnitId() {

        String unitId = app.getConfig().getPhoneAdUnitId();

        // Screens of at least 768x1024 dp get the tablet ad unit.
        try {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Dividing pixels by density gives dp. A 1536x2048 px screen at density 2.0 is
            // 768x1024 dp and gets the tablet unit, while 1080x1920 at 3.0 is 360x640 dp and keeps
            // the phone unit. Using min and max makes the test the same in either orientation.
            float w = metrics.widthPixels / metrics.density;
            float h = metrics.heightPixels / metrics.density;

            if (Math.min(w, h) >= 768 && Math.max(w, h) >= 1024) {
                unitId = app.getConfig().getTabletAdUnitId();
            }

        } catch (Exception e) {
            // On error, the phone unit chosen above is returned.
            Log.w("InterstitialAdManager", "Failed to get display metrics", e);
            Analytics.logError("InterstitialAdManager.getAdUnitId", "Failed to get display metrics", e);
        }

        return unitId;
    }

    private void scheduleReload() {
        // Cancelling first means at most one retry is ever pending.
        cancelReload();
        handler.postDelayed(loadRunnable, 25 * 1000);
    }

    private void cancelReload() {
        handler.removeCallbacks(loadRunnable);
    }

    public void addListener(InterstitialListener l) {
        listeners.add(l);
    }

    public void removeListener(InterstitialListener l) {
        listeners.remove(l);
    }

    public boolean isAdReady() {
        return (interstitialAd != null) && (interstitialAd.isReady());
    }

    public boolean showAd() {

        // If we're not online, don't bother.
        if (!app.getInstallTracker().shouldShowInterstitial()) {
            return false;
        }

        boolean shown = false;
        try {

            // An ad that is not ready is never shown; that case falls into the unavailable branch
            // below, which starts a load.
            if (interstitialAd != null && interstitialAd.isReady()) {
                shown = interstitialAd.show();
            }

            if (shown) {
                Analytics.logEventName("Ad: Interstitial Displayed");
            } else {
                Analytics.logEventName("Ad: Interstitial Unavailable");
                loadAd();
            }


        } catch (Exception e) {
            Log.w("InterstitialAdManager", "Caught error while trying to show interstitial ad", e);
            Analytics.logError("InterstitialAdManager.showAd", "Error displaying interstitial ad", e);
        }

        // This is false when interstitials are gated off, when no ad is ready, when show()
        // returned false, or when show() threw.
        return shown;
    }


    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Analytics.logEventName("Ad: Interstitial Clicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Listeners hear about the dismissal before the next load starts.
        for (InterstitialListener l : listeners) {
            l.onDismissed();
        }
        loadAd();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // loading is cleared before the retry is queued so that the scheduled loadAd is not
        // skipped as if a load were still pending.
        loading = false;
        destroyAd();
        scheduleReload();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        loading = false;
        // Any retry queued by an earlier failure is dropped, because an ad is now loaded.
        cancelReload();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        for (InterstitialListener l : listeners) {
            l.onShown();
        }
    }
}
