/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.b;

import android.view.View;

import com.facebook.ads.internal.r.c;

/**
 * Ad controller events; each does nothing unless overridden.
 */
public abstract class f {
    /** Clicked. */
    public void a() {
    }

    /** A banner view to present. */
    public void a(View view) {
    }

    /** Load failed. */
    public void a(c error) {
    }

    /** Impression logged. */
    public void b() {
    }

    /** Loaded. */
    public void a(a_2 ad) {
    }

    /** Interstitial displayed. */
    public void c() {
    }

    /** Interstitial dismissed. */
    public void d() {
    }
}
