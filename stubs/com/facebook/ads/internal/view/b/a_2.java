/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.view.b;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A placeholder banner: a blue box with the word Ad.
 */
public class a_2 extends TextView {

    public a_2(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0));
    }

    /**
     * The view whose visibility decides whether the ad is viewable.
     */
    public View getViewabilityChecker() {
        return this;
    }
}
