/*
 * A fixed set of ad sizes, each built from an internal size value whose a() and b() results are
 * stored as width and height. Equality and hashing use only those two ints, and getInternalSize
 * builds an internal value back from them.
 */
package com.facebook.ads;

import java.io.Serializable;

/**
 * Sizes available for ads.
 */
public class AdSize implements Serializable {
    /**
     * 320x50 banner.
     */
    @Deprecated public static final AdSize BANNER_320_50 = new AdSize(com.facebook.ads.internal.r.g.BANNER_320_50);

    /**
     * Full-screen interstitial.
     */
    public static final AdSize INTERSTITIAL = new AdSize(com.facebook.ads.internal.r.g.INTERSTITIAL);

    /**
     * Banner with a height of 50.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(com.facebook.ads.internal.r.g.BANNER_HEIGHT_50);

    /**
     * Banner with a height of 90.
     */
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(com.facebook.ads.internal.r.g.BANNER_HEIGHT_90);

    /**
     * Rectangle with a height of 250.
     */
    public static final AdSize RECTANGLE_HEIGHT_250 =
            new AdSize(com.facebook.ads.internal.r.g.RECTANGLE_HEIGHT_250);

    private final int width;
    private final int height;

    /**
     * Private, so the public constants are the only instances this class creates.
     */
    private AdSize(com.facebook.ads.internal.r.g size) {
        width = size.a();
        height = size.b();
    }

    public int getHeight() {
        return height;
    }

    /**
     * Builds a new internal value from the stored width and height through the static a(int, int)
     * on each call.
     */
    public com.facebook.ads.internal.r.g getInternalSize() {
        return com.facebook.ads.internal.r.g.a(width, height);
    }

    /**
     * Two sizes are equal when their class, width and height match, even if they are different
     * instances.
     */
    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        AdSize adSize = (AdSize) o;

        if (width != adSize.width) { return false; }
        return height == adSize.height;
    }

    /**
     * Uses the usual 31 multiplier. For example, width 320 and height 50 gives 31 * 320 + 50 =
     * 9970.
     */
    @Override public int hashCode() {
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
