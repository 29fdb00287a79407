/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.m;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * SDK settings.
 */
public class a_2 {

    /**
     * Whether the long-press debug overlay is on: only for debuggable apps.
     */
    public static boolean b(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
