/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.r;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout of ads by size.
 */
public class i {

    public static h a(g size) {
        return size == g.RECTANGLE_HEIGHT_250 ? h.RECTANGLE : h.BANNER;
    }

    public static h a(DisplayMetrics metrics) {
        return metrics.heightPixels >= metrics.widthPixels ? h.INTERSTITIAL_PORTRAIT : h.INTERSTITIAL_LANDSCAPE;
    }

    /**
     * Sizes the view to the ad size in pixels.
     */
    public static void a(DisplayMetrics metrics, View view, g size) {
        int width = size.a() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(size.a() * metrics.density);
        int height = Math.round(size.b() * metrics.density);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
