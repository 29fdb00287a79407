package com.facebook.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.EnumSet;

/**
 * Represents a full-screen interstitial ad.
 */
public class InterstitialAd implements Ad {
    private static final com.facebook.ads.internal.r.f AD_TYPE = com.facebook.ads.internal.r.f.ADS;
    private final String placementId;
    private final Context context;
    private InterstitialAdListener adListener;
    private boolean adLoaded;
    private boolean displayed;
    private com.facebook.ads.internal.a_2 adController;

    /**
     * Constructor for an InterstitialAd.
     *
     * @param context     An Android context, usually the current Activity.
     * @param placementId The placement ID for the ad.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Discards any earlier controller before creating a new one. Loading while the ad is displayed
     * throws.
     */
    private void loadInternal(EnumSet<h> disabledFlags, String bid) {
        // Cleared before the displayed check, so isAdLoaded returns false even if this load
        // throws.
        adLoaded = false;
        if (displayed) {
            throw new IllegalStateException(
                    "InterstitialAd cannot be loaded while being displayed. Make sure your "
                            + "adapter calls adapterListener.onInterstitialDismissed().");
        }
        if (adController != null) {
            adController.c();
            adController = null;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        com.facebook.ads.internal.r.h size = com.facebook.ads.internal.r.i.a(metrics);
        adController = new com.facebook.ads.internal.a_2(context,
                placementId,
                size,
                com.facebook.ads.internal.r.b.INTERSTITIAL,
                com.facebook.ads.internal.r.g.INTERSTITIAL,
                AD_TYPE,
                1,
                true,
                disabledFlags);

        adController.a(new com.facebook.ads.internal.b.f() {
            @Override public void a() {
                if (adListener != null) {
                    adListener.onAdClicked(InterstitialAd.this);
                }
            }

            @Override
            public void a(com.facebook.ads.internal.b.a_2 ad) {
                // Only this callback makes show() possible.
                adLoaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }

            @Override public void a(com.facebook.ads.internal.r.c error) {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, AdError.a(error));
                }
            }

            @Override public void a(View view) {
                // no-op view display
            }

            @Override public void b() {
                if (adListener != null) {
                    adListener.onLoggingImpression(InterstitialAd.this);
                }
            }

            @Override public void c() {
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }

            // On dismissal, displayed is cleared and the controller is dropped, which allows the
            // next load.
            @Override
            public void d() {
                displayed = false;
                if (adController != null) {
                    adController.c();
                    adController = null;
                }
                if (adListener != null) {
                    adListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        adController.a(bid);
    }

    /**
     * Loads an ad with the NONE flag.
     */
    public void loadAd() {
        loadAd(EnumSet.of(h.NONE));
    }

    /**
     * Sets an InterstitialAdListener which is notified when an ad has been loaded and when the ad is
     * opened/closed.
     *
     * @param adListener An InterstitialAdListener to be notified of ad events.
     */
    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads an ad with the given flags.
     *
     * @param disabledFlags Set of flags
     */
    public void loadAd(EnumSet<h> disabledFlags) {
        loadInternal(disabledFlags, null);
    }

    /**
     * Destroys the ad.
     */
    public void destroy() {
        if (adController != null) {
            adController.b(true);
            adController = null;
        }
    }

    /**
     * Use this method to check if this InterstitialAd is available and ready to show on the screen.
     *
     * @return true if an ad has been loaded and not shown yet, false otherwise.
     */
    public boolean isAdLoaded() {
        return this.adLoaded;
    }

    /**
     * Shows an interstitial ad in the app, if it is available to do so.
     *
     * @return true if the interstitial will show, false otherwise.
     */
    public boolean show() {
        // Without a loaded ad, show() reports error AdError.e and leaves all state unchanged.
        if (!adLoaded) {
            if (adListener != null) {
                adListener.onError(this, AdError.e);
            }
            return false;
        }
        this.adController.b();
        displayed = true;
        // Cleared so that each load can be shown only once.
        adLoaded = false;
        return true;
    }
}
