/*
 * Tracks whether the app is in the licensed state, loads a key/value config that tunes ads,
 * billing, price and upgrade timeouts, and broadcasts a background event when no activity remains
 * resumed. The constructor starts licensed from the edition flag, and a stored hash of the install
 * id can then switch it off. Only if it stays on are the cached and remote configs loaded; each is
 * applied on the main thread through applyConfig. revokeLicense, reached from startPurchase,
 * stores that hash so later launches start unlicensed. Activity resume and pause calls share one
 * counter that drives the delayed background broadcast.
 */
package com.zalberel.policeradiolib.feedstore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.billing.BillingService;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.net.AsyncTaskCompat;
import com.zalberel.policeradiolib.net.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

/**
 * Monitors the app config and the upgrade state of the application.
 */
public class LicenseManager {
    private static final String TAG = "LicenseManager";

    private PoliceRadioApplication app;
    private String licenseKey;
    private boolean licensed;
    private boolean inAppBillingAllowed;
    private boolean configLoaded;
    private double interstitialAdFactor = 1.0;
    private double paidAppPrice = 1.99;
    private boolean expired;
    private boolean upgradeStrict;
    private boolean suppressBackground;

    /**
     * Count of activities currently resumed; it reaches zero only after every pause has matched
     * its resume.
     */
    private int resumedActivityCount;

    private Handler handler;

    /**
     * Both timeouts are in milliseconds; config values arrive in seconds and are multiplied by
     * 1000.
     */
    private long initialTimeout = 30 * 1000;
    private long nextTimeout = 2 * 60 * 1000;
    private boolean resumePlaybackAfterTimeout;

    /**
     * Turns a config download into Properties: any 2xx status parses the body, for example 200 or
     * 204, while 404 gives 404/100 = 4 and returns null; any exception also yields null.
     */
    private ResponseHandler<Properties> configHandler = new ResponseHandler<Properties>() {
        @Override
        public Properties handleResponse(HttpResponse response) {
            try {
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode/100 != 2) {
                    Log.w(TAG, "Bad HTTP status code: " + responseCode);
                    return null;
                } else {
                    InputStream propertyStream = response.getEntity().getContent();
                    Properties properties = new Properties();
                    properties.load(propertyStream);
                    return properties;
                }
            } catch (Exception ex) {
                Log.w(TAG, "Failed to process config file", ex);
            }

            return null;
        }
    };

    /**
     * Writes the config off the main thread; it locks on the same string literal as the
     * cached-config read so the file is never read while half written.
     */
    private void saveConfigAsync(final Properties properties) {
        AsyncTaskCompat.executeTask(
            new AsyncTask<Properties, Void, Void>() {
                @Override
                protected Void doInBackground(Properties... params) {
                    synchronized ("CachedConfig") {
                        saveConfig(params[0]);
                    }

                    return null;
                }
            },
            properties
        );
    }

    /**
     * Each applier updates only its own field, so a missing or bad key keeps the previous value
     * unless that applier falls back to a default; listeners are told only after all fields are
     * set.
     */
    private void applyConfig(Properties properties) {
        applyInterstitialFactor(properties);
        applyInAppBilling(properties);
        applyPaidAppPrice(properties);
        applyUpgradeStrict(properties);
        applyUpgradeTimeouts(properties);

        app.sendBroadcast(new Intent("com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
    }

    /**
     * A null stored value never matches; otherwise it must equal the MD5 of this install's id.
     */
    private boolean matchesGid(String gid) {
        return (gid != null && gid.equals(computeGid()));
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or null if hashing fails.
     */
    private String md5Hex(String text) {
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(text.getBytes());
            byte[] digest = crypt.digest();

            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                // Masking with 0xFF gives the unsigned byte, and padding keeps two digits, so byte
                // 0x0A becomes "a" and then "0a".
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            return sb.toString();
        } catch (Exception ex){
            Log.w(TAG, "Failed to create MD5 hash", ex);
        }

        return null;
    }
    
    /**
     * A missing key leaves the factor as it was, and an unparsable one is only logged.
     */
    private void applyInterstitialFactor(Properties properties) {
        String value = properties.getProperty("InterstitialAdFactor", null);
        if (value != null) {
            try {
                interstitialAdFactor = Double.parseDouble(value);
            } catch (Exception ex) {
                Log.w(TAG, "Bad value for interstitial ad factor: [" + value + "]");
            }
        }
    }

    /**
     * Fires one GET to the URL built for the SKU on a new thread and ignores the response; nothing
     * is sent when no URL can be built.
     */
    private void trackPurchase(final String sku) {
        final String url = app.buildUrl(sku);
        if (url == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.createHttpClient().execute(new HttpGet(url));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to track purchase for SKU " + sku, e);
                }
            }
        }).start();
    }

    private void applyInAppBilling(Properties properties) {
        String value = properties.getProperty("IAP", "true");
        try {
            // Boolean.valueOf does not throw: only "true" in any letter case gives true, and any
            // other text gives false; a missing key defaults to "true".
            inAppBillingAllowed = Boolean.valueOf(value);
        } catch (Exception ex){
            Log.w(TAG, "Bad value for in app billing allowed: [" + value + "]");
        }
    }

    private void applyPaidAppPrice(Properties properties) {
        // A missing key yields the empty string, which fails to parse, so the earlier price (1.99
        // at first) is kept.
        String value = properties.getProperty("PaidAppPrice", "");
        try {
            paidAppPrice = Double.parseDouble(value);
        } catch (Exception ex) {
            Log.w(TAG, "Bad value for paid app price: [" + value + "]");
        }
    }

    private void applyUpgradeStrict(Properties properties) {
        // A missing key parses as false, so each applied config resets this flag unless it sets
        // it.
        upgradeStrict = Boolean.valueOf(properties.getProperty("UpgradeStrict"));
    }

    private void applyUpgradeTimeouts(Properties properties) {
        String value = properties.getProperty("UpgradeInitialTimeout");
        if (value != null) {
            try {
                // For example "45" becomes 45000 ms; a non-numeric value keeps the previous
                // timeout.
                initialTimeout = Long.parseLong(value) * 1000;
            } catch (Exception ex) {
                Log.w(TAG, "Bad value for initial timeout: [" + value + "]");
            }
        }

        value = properties.getProperty("UpgradeNextTimeout");
        if (value != null) {
            try {
                nextTimeout = Long.parseLong(value) * 1000;
            } catch (Exception ex) {
                Log.w(TAG, "Bad value for subsequent timeout: [" + value + "]");
            }
        }

        // Like UpgradeStrict, a missing key sets this to false.
        resumePlaybackAfterTimeout = Boolean.valueOf(properties.getProperty("ResumePlaybackAfterTimeout"));
    }

    private void saveConfig(Properties properties) {
        GZIPOutputStream outputStream = null;
        try {
            // Stored gzip-compressed in app-private file storage under the same name
            // readCachedConfig opens.
            outputStream = new GZIPOutputStream(app.openFileOutput("CachedConfig", 0));
            properties.store(outputStream, null);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to store local config properties", ex);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Besides clearing the in-memory flags, this persists the install hash and the
     * upgrade-complete flag so that checkLegacyLicense turns the license off on later launches.
     */
    private void revokeLicense() {
        licensed = false;
        expired = true;
        storeGid();
        markUpgradeComplete();

        // Cancels a background broadcast already queued by onAppPaused.
        handler.removeCallbacks(backgroundNotifier);

        app.sendBroadcast(new Intent("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
    }

    /**
     * Reads the stored hash from the shared preferences; a match with this install means the
     * license was revoked earlier, so licensed is cleared and the upgrade-complete flag is written
     * if it is still missing.
     */
    private void checkLegacyLicense() {
        SharedPreferences prefs = app.getSharedPreferences("LDATA", 0);

        String gid = prefs.getString("GID", null);
        if (matchesGid(gid)) {
            licensed = false;
            if (!prefs.getBoolean("UR", false)) {
                markUpgradeComplete();
            }
        } else {
            // Without a hash match, a stored UID is only reported to analytics and the license is
            // unchanged.
            String uid = prefs.getString("UID", null);
            if (uid != null) {
                Analytics.logEventName("Legacy License Detected");
            }
        }
    }

    private void storeGid() {
        SharedPreferences.Editor prefs = app.getSharedPreferences("LDATA", 0).edit();
        prefs.putString("GID", computeGid());
        prefs.commit();
    }

    private String computeGid() {
        String installId = app.loadOrCreateInstallId();
        return md5Hex(installId);
    }

    private void markUpgradeComplete() {
        Analytics.logEventName("Upgrade: Completed");

        SharedPreferences.Editor prefs = app.getSharedPreferences("LDATA", 0).edit();
        prefs.putBoolean("UR", true);
        prefs.commit();
    }

    /**
     * The cached config is applied only if the remote config has not already been applied, since
     * onPostExecute runs on the main thread after configLoaded may have been set.
     */
    private void loadCachedConfig() {
        AsyncTaskCompat.executeTask(
                new AsyncTask<Void, Void, Properties>() {
                    @Override
                    protected Properties doInBackground(Void... params) {
                        synchronized ("CachedConfig") {
                            return readCachedConfig();
                        }
                    }

                    @Override
                    protected void onPostExecute(Properties properties) {
                        if (!configLoaded && properties != null) {
                            applyConfig(properties);
                        }
                    }
                }
        );
    }

    /**
     * A successful download is applied, cached for later launches, and marked loaded so a slower
     * cached read cannot overwrite it; on failure the cached config, if any, stays in effect.
     */
    private void fetchRemoteConfig() {
        AsyncTaskCompat.executeTask(
                new AsyncTask<Void, Void, Properties>() {
                    @Override
                    protected Properties doInBackground(Void... params) {
                        return downloadConfig();
                    }

                    @Override
                    protected void onPostExecute(Properties properties) {
                        if (properties != null) {
                            applyConfig(properties);
                            saveConfigAsync(properties);
                            configLoaded = true;
                        }
                    }
                }
        );
    }

    /**
     * Returns null when the file is absent or cannot be decompressed or parsed.
     */
    private Properties readCachedConfig() {
        GZIPInputStream inputStream = null;
        File cachedConfig = app.getFileStreamPath("CachedConfig");
        try {
            if (cachedConfig != null && cachedConfig.exists()) {
                Properties properties = new Properties();
                inputStream = new GZIPInputStream(app.openFileInput("CachedConfig"));
                properties.load(inputStream);
                return properties;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to load local config properties", ex);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        return null;
    }

    private Properties downloadConfig() {
        try {
            String url = app.buildUpdateUrl();
            Log.v(TAG, "Config URL = " + url);
            return app.createHttpClient().execute(new HttpGet(url), configHandler);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to download config file", ex);
        }

        return null;
    }

    /**
     * Resuming any activity cancels a pending background broadcast, which hides the brief zero
     * count when one activity pauses before the next resumes.
     */
    private void onAppResumed() {
        resumedActivityCount++;
        if (isEnforced())
            handler.removeCallbacks(backgroundNotifier);
    }

    /**
     * The broadcast is posted only when the last resumed activity pauses, and with a 2000 ms delay
     * so that a resume in between can cancel it.
     */
    private void onAppPaused() {
        resumedActivityCount--;
        if (resumedActivityCount == 0 && isEnforced() && !suppressBackground)
            handler.postDelayed(backgroundNotifier, 2000);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                onAppPaused();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                onAppResumed();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycleCallbacks() {
        // The lifecycle callbacks API exists only from this version on; older versions rely on
        // onLegacyResume and onLegacyPause being called from each activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            app.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
        }
    }

    /**
     * Shared by onAppPaused, onAppResumed and revokeLicense, so removeCallbacks affects exactly
     * the posted instance.
     */
    private Runnable backgroundNotifier = new Runnable() {
        @Override
        public void run() {
            app.sendBroadcast(new Intent("com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
        }
    };

    public LicenseManager(PoliceRadioApplication application) {
        // The app starts licensed exactly when the config reports the free edition.
        licensed = application.getConfig().isFreeEdition();
        app = application;
        // The Handler binds to the looper of the constructing thread, where the delayed background
        // broadcast will later run.
        handler = new Handler();

        if (licensed) {
            checkLegacyLicense();
            // checkLegacyLicense may have cleared the flag, in which case no config is loaded and
            // in-app billing stays off.
            if (licensed) {
                inAppBillingAllowed = true;

                loadCachedConfig();
                fetchRemoteConfig();
            }
        }

        // Registered in every case, so the background broadcast works whatever the license state.
        registerLifecycleCallbacks();
    }

    /**
     * Create a new instance of the configured billing handler class.
     * @param observer Context passed to the handler's constructor.
     * @return The new billing handler
     */
    public BillingService createBillingHandler(Context observer)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The configured class must have a public constructor taking a Context; reflection
        // failures reach the caller as the declared exceptions.
        Class<?> billingHandlerClass = app.getConfig().getActivityClass();
        return (BillingService) billingHandlerClass.getConstructor(Context.class).newInstance(observer);
    }

    /**
     * Lifecycle callback for Android versions < 4.
     * @param activity Activity that is being resumed.
     */
    public void onLegacyResume(Activity activity) {
        // On newer versions the registered callbacks already count resumes, so this call is
        // ignored to avoid counting twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onAppResumed();
        }
    }

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    /**
     * Affects only later pauses; a broadcast already posted is not cancelled.
     */
    public void setSuppressBackground(boolean suppress) {
        suppressBackground = suppress;
    }

    /**
     * Whether or not interstitial ads should be shown.
     *
     * @return If interstitial ads should be shown
     */
    public boolean shouldShowInterstitial() {
        // A factor of zero or below disables interstitials even while entitled.
        return isEntitled() && (interstitialAdFactor > 0);
    }

    public double getInterstitialAdFactor() {
        return interstitialAdFactor;
    }

    /**
     * Lifecycle callback for Android versions < 4.
     * @param activity Activity being paused.
     */
    public void onLegacyPause(Activity activity) {
        // Ignored on newer versions for the same reason as onLegacyResume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onAppPaused();
        }
    }


    /**
     * Whether or not in app billing is allowed (IAP).
     *
     * @return True if IAP is allowed.
     */
    public boolean getInAppBillingAllowed() {
        return inAppBillingAllowed;
    }

    public boolean getExpired() {
        return expired;
    }

    /**
     * Resets the flag set by revokeLicense; the stored hash is left in place.
     */
    public void clearExpired() {
        expired = false;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isEntitled() {
        return licensed;
    }

    /**
     * Whether or not the upgrade nag is active for the application.
     *
     * @return If the upgrade nag is active
     */
    public boolean isActive() {
        return licensed;
    }

    /**
     * Whether the entered-background broadcast is posted when the app leaves the foreground.
     *
     * @return If the upgrade state is enforced
     */
    public boolean isEnforced() {
        // True when the config has upgrades disabled, or while the licensed flag is set.
        return !app.getConfig().isUpgradeEnabled() || isActive();
    }

    public long getInitialTimeout() {
        return initialTimeout;
    }

    public long getNextTimeout() {
        return nextTimeout;
    }

    public boolean getResumePlaybackAfterTimeout() {
        return resumePlaybackAfterTimeout;
    }

    public boolean getUpgradeStrict() {
        return upgradeStrict;
    }

    /**
     * Reports the purchase and then immediately clears the license and persists that state.
     */
    public void startPurchase() {
        trackPurchase("IAP");

        revokeLicense();
    }
}
