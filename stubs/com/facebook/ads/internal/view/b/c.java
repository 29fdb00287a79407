/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal.view.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Debug overlay toggled by a long press: placement, package, load time and viewability.
 */
public class c extends Drawable {
    private final Paint paint = new Paint();
    private String placementId;
    private String packageName;
    private long loadedAt;
    private View viewabilityChecker;
    private boolean shown;

    public void a(String placementId) {
        this.placementId = placementId;
    }

    public void b(String packageName) {
        this.packageName = packageName;
    }

    public void a(long loadedAt) {
        this.loadedAt = loadedAt;
    }

    public void a(View viewabilityChecker) {
        this.viewabilityChecker = viewabilityChecker;
    }

    public void a(boolean shown) {
        this.shown = shown;
        invalidateSelf();
    }

    public boolean a() {
        return shown;
    }

    /**
     * Hides the overlay and lets go of the view.
     */
    public void b() {
        viewabilityChecker = null;
        a(false);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shown) {
            return;
        }
        canvas.drawColor(Color.argb(0xC0, 0, 0, 0));
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        String[] lines = {
                "Placement: " + placementId,
                "Package: " + packageName,
                "Loaded: " + loadedAt,
                "Viewable: " + (viewabilityChecker != null && viewabilityChecker.isShown())
        };
        for (int line = 0; line < lines.length; line++) {
            canvas.drawText(lines[line], 8, 28 * (line + 1), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
