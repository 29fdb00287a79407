/*
 * Stand-in for part of the Facebook Audience Network ad SDK, which the app's AdView and
 * InterstitialAd call. No ad network can be reached here: ads are plain placeholders.
 */
package com.facebook.ads.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.internal.b.f;
import com.facebook.ads.internal.r.b;
import com.facebook.ads.internal.r.c;
import com.facebook.ads.internal.r.g;
import com.facebook.ads.internal.r.h;

import java.util.EnumSet;

/**
 * Ad controller: loads a placeholder ad for a placement, presents it as a banner view or an
 * interstitial dialog, and refreshes banners every 30 seconds while visible.
 */
public class a_2 {
    private static final long REFRESH_MILLIS = 30 * 1000;

    private final Context context;
    private final String placementId;
    private final b placementType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private f listener;
    private com.facebook.ads.internal.b.a_2 ad;
    private AlertDialog interstitial;
    private boolean refreshPaused;
    private boolean refreshStopped;
    private boolean destroyed;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            b((String) null);
        }
    };

    public a_2(Context context, String placementId, h layout, b placementType, g size,
            com.facebook.ads.internal.r.f requestType, int adCount, boolean fullScreen) {
        this(context, placementId, layout, placementType, size, requestType, adCount, fullScreen,
                EnumSet.of(com.facebook.ads.h.NONE));
    }

    public a_2(Context context, String placementId, h layout, b placementType, g size,
            com.facebook.ads.internal.r.f requestType, int adCount, boolean fullScreen,
            EnumSet<com.facebook.ads.h> disabledFlags) {
        this.context = context;
        this.placementId = placementId;
        this.placementType = placementType;
    }

    public void a(f listener) {
        this.listener = listener;
    }

    /**
     * The loaded ad, or null.
     */
    public com.facebook.ads.internal.b.a_2 a() {
        return ad;
    }

    /**
     * First load.
     */
    public void a(String bid) {
        load();
    }

    /**
     * Later loads.
     */
    public void b(String bid) {
        load();
    }

    private void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (placementId == null || placementId.length() == 0) {
                    listener.a(new c(1002, "Invalid placement id"));
                    return;
                }
                ad = new com.facebook.ads.internal.b.a_2(System.currentTimeMillis());
                listener.a(ad);
            }
        });
    }

    /**
     * Presents the loaded ad.
     */
    public void b() {
        if (destroyed || ad == null || listener == null) {
            return;
        }
        if (placementType == b.BANNER) {
            listener.a(new com.facebook.ads.internal.view.b.a_2(context));
            listener.b();
            scheduleRefresh();
            return;
        }
        interstitial = new AlertDialog.Builder(context)
                .setView(new com.facebook.ads.internal.view.b.a_2(context))
                .create();
        interstitial.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                interstitial = null;
                if (listener != null) {
                    listener.d();
                }
            }
        });
        interstitial.show();
        listener.c();
        listener.b();
    }

    /**
     * Destroys the controller; destroyAd drops the ad as well.
     */
    public void b(boolean destroyAd) {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (interstitial != null) {
            interstitial.setOnDismissListener(null);
            interstitial.dismiss();
            interstitial = null;
        }
        if (destroyAd) {
            ad = null;
        }
        listener = null;
    }

    /**
     * Discards the controller and its ad.
     */
    public void c() {
        b(true);
    }

    /**
     * Pauses banner refresh while the view is gone.
     */
    public void d() {
        refreshPaused = true;
        handler.removeCallbacks(refresh);
    }

    /**
     * Resumes banner refresh when the view is visible.
     */
    public void e() {
        refreshPaused = false;
        scheduleRefresh();
    }

    /**
     * Stops banner refresh for good.
     */
    public void f() {
        refreshStopped = true;
        handler.removeCallbacks(refresh);
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (placementType == b.BANNER && ad != null && !refreshPaused && !refreshStopped && !destroyed) {
            handler.postDelayed(refresh, REFRESH_MILLIS);
        }
    }
}
