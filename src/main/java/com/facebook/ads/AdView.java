/*
 * A banner layout that wraps an ad controller. The constructor rejects a missing or interstitial
 * size, builds the controller with banner settings and registers a callback object through which
 * the controller drives this view. When the callback delivers a view, that view replaces any
 * current child, and each listener event is passed on only when a listener is set. loadAd issues
 * the first request, and later requests go through a second controller method. destroy releases
 * the controller and clears the view, and window visibility changes are passed to the controller
 * until then.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private static final com.facebook.ads.internal.r.f AD_TYPE = com.facebook.ads.internal.r.f.ADS;
    private final String placementId;
    private final DisplayMetrics displayMetrics;
    private final com.facebook.ads.internal.r.g adSize;
    private AdListener adListener;
    /**
     * Set after the first request, so every later request goes to b(bid) instead of a(bid).
     * Nothing shown resets it, not even destroy.
     */
    private volatile boolean loadStarted;
    private com.facebook.ads.internal.view.b.c longPressOverlay;
    private View adView;

    private com.facebook.ads.internal.a_2 adController;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);

        // Compared by reference against the INTERSTITIAL constant. A null size also fails, with
        // the bare message "adSize".
        if (adSize == null || adSize == AdSize.INTERSTITIAL) {
            throw new IllegalArgumentException("adSize");
        }

        // Captured once here and reused both in the load callback and in onConfigurationChanged.
        this.displayMetrics = getContext().getResources().getDisplayMetrics();
        this.adSize = adSize.getInternalSize();
        this.placementId = placementId;

        final com.facebook.ads.internal.r.h size = com.facebook.ads.internal.r.i.a(this.adSize);

        // Built before any load. loadAd, stopRefresh, destroy and the visibility hook all act on
        // this instance until destroy sets the field to null.
        this.adController = new com.facebook.ads.internal.a_2(context,
                placementId,
                size,
                com.facebook.ads.internal.r.b.BANNER,
                adSize.getInternalSize(),
                AD_TYPE,
                1,
                false);

        // Each callback checks adListener for null, so events that arrive before setAdListener are
        // dropped without error.
        this.adController.a(new com.facebook.ads.internal.b.f() {
            @Override public void a() {
                if (adListener != null) {
                    adListener.onAdClicked(AdView.this);
                }
            }

            // Calling removeAllViews before addView makes the newest ad view the only child of
            // this layout.
            @Override public void a(View view) {
                if (view == null) {
                    throw new IllegalStateException("Cannot present null view");
                }
                adView = view;
                removeAllViews();
                addView(adView);

                // Only views of this internal view type are passed, with the saved metrics and
                // internal size, to the helper that onConfigurationChanged also calls.
                if (adView instanceof com.facebook.ads.internal.view.b.a_2) {
                    com.facebook.ads.internal.r.i.a(displayMetrics, adView, AdView.this.adSize);
                }

                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }

                // Add a long press overlay when it is enabled for this context
                if (com.facebook.ads.internal.m.a_2.b(getContext())) {
                    // The overlay gets the placement id, the package name, the controller's data
                    // when a() returns non-null, and the view's viewability checker when the view
                    // type has one.
                    longPressOverlay = new com.facebook.ads.internal.view.b.c();
                    longPressOverlay.a(placementId);
                    longPressOverlay.b(getContext().getPackageName());
                    if (adController.a() != null) {
                        longPressOverlay.a(adController.a().a());
                    }
                    if (adView instanceof com.facebook.ads.internal.view.b.a_2) {
                        longPressOverlay.a(
                                ((com.facebook.ads.internal.view.b.a_2) adView).getViewabilityChecker());
                    }
                    // On a long press, the overlay's bounds are first matched to the view's
                    // current size and then its boolean state is flipped. Returning true consumes
                    // the press.
                    adView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View view) {
                            longPressOverlay.setBounds(0, 0, adView.getWidth(), adView.getHeight());
                            longPressOverlay.a(!longPressOverlay.a());
                            return true;
                        }
                    });
                    // Added through the view's ViewOverlay, so it draws above the ad without being
                    // a child of this layout. destroy removes it the same way.
                    adView.getOverlay().add(longPressOverlay);
                }
            }

            @Override public void a(com.facebook.ads.internal.r.c error) {
                if (adListener != null) {
                    adListener.onError(AdView.this, AdError.a(error));
                }
            }

            @Override public void b() {
                if (adListener != null) {
                    adListener.onLoggingImpression(AdView.this);
                }
            }

            // The null check matters because destroy sets adController to null, and callbacks can
            // still arrive after that.
            @Override public void a(com.facebook.ads.internal.b.a_2 ad) {
                if (adController != null) {
                    adController.b();
                }
            }
        });
    }

    /**
     * The first call goes through a(bid) and then sets loadStarted. Later calls use b(bid), and
     * only while the controller still exists.
     */
    private void requestAd(final String bid) {
        if (!loadStarted) {
            adController.a(bid);
            loadStarted = true;
        } else if (adController != null) {
            adController.b(bid);
        }
    }

    /**
     * Requests an ad with no bid, passed as null.
     */
    public void loadAd() {
        requestAd(null);
    }

    /**
     * Releases the ad controller and removes the ad view.
     */
    public void destroy() {
        // The controller is released once and the field nulled, so a repeat call skips this step
        // and later visibility changes are ignored.
        if (adController != null) {
            adController.b(true);
            adController = null;
        }
        // The overlay is detached only if the same context check that attached it still passes.
        if (longPressOverlay != null && com.facebook.ads.internal.m.a_2.b(getContext())) {
            longPressOverlay.b();
            adView.getOverlay().remove(longPressOverlay);
        }
        removeAllViews();
        adView = null;
    }

    public void stopRefresh() {
        if (adController != null) {
            adController.f();
        }
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * After a configuration change, the current ad view of any type goes through the same helper
     * call, using the saved metrics and internal size.
     */
    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adView != null) {
            com.facebook.ads.internal.r.i.a(displayMetrics, adView, adSize);
        }
    }

    /**
     * VISIBLE calls e() and GONE calls d(). INVISIBLE triggers neither.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (adController == null) {
            return;
        }
        if (visibility == VISIBLE) {
            adController.e();
        } else if (visibility == GONE) {
            adController.d();
        }
    }

    /**
     * Sets the AdListener.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
