/*
 * Application object that owns app-wide state: the config, a persisted per-install ID, feed
 * caches, a rating helper, a license manager and one shared pooled HTTP connection manager.
 * onCreate must run before the getters and URL builders, because config and installId are only set
 * there. Server URLs are built by formatting config templates with the URI-encoded install ID, the
 * package version code and request arguments. Feed caches are started on access when not
 * initialized and reset on low memory, so the next getFeedCaches call restarts them.
 */
package com.zalberel.policeradiolib;

import a.a.a.a.c;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.feedstore.LicenseManager;

import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.RatingHelper;

import java.util.UUID;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class PoliceRadioApplication extends Application {

    private static final String TAG = "PoliceRadioApplication";
    private static final String PREFS_INSTALL_ID = "install_data";
    private static final String PREFS_APKID = "INSTALL_ID";

    /**
     * Set in onCreate through initInstallId; before that getInstallId returns null.
     */
    private String installId;
    private FeedCaches feedCaches;
    private AppConfig config;
    private boolean debugMode;
    private RatingHelper ratingHelper;
    private LicenseManager installTracker;
    /**
     * Created in the constructor, before onCreate runs, and shared by every client that
     * createHttpClient returns; stays null if creation threw.
     */
    private ClientConnectionManager connectionManager;

    public PoliceRadioApplication() {
        super();

        connectionManager = createConnectionManager();
    }

    /**
     * Returns a new params object on each call, fixing the protocol at HTTP/1.1 and the content
     * charset at UTF-8; used both for the connection manager and for each client.
     */
    private HttpParams createHttpParams() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

        return httpParameters;
    }

    private void initInstallId() {
        installId = loadOrCreateInstallId();
    }

    /**
     * Maps http to plain sockets on port 80 and https to the default SSL factory with
     * browser-compatible host checks on 443. The thread-safe pooled manager lets clients on
     * several threads share connections. Any exception is logged and null is returned.
     */
    private ClientConnectionManager createConnectionManager() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            return new ThreadSafeClientConnManager(createHttpParams(), registry);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create client connection manager", e);
            return null;
        }
    }

    /**
     * Fills the feed format's three positional slots with the encoded install ID, the version code
     * and the encoded feed name; for example a feed named "a b" ends up as sku=a%20b. A null
     * format gives a null URL instead of a format error.
     */
    public String buildUrl(String feedName) {
        String format = config.getFeedUrlFormat();

        if (format == null) {
            return null;
        }
        return String.format(format, Uri.encode(getInstallId()), getVersionCode(), Uri.encode(feedName));
    }

    /**
     * Appends id and f to getBaseUrl, and c only when a category is given; for example feedId "12"
     * and category "x" give base?id=<install id>&f=12&c=x.
     */
    public String buildReportUrl(String feedId, String category) {
        String output;

        // A null category omits the c parameter entirely, rather than sending it empty.
        if (category != null) {
            output = String.format(config.getBaseUrl() + "?id=%1$s&f=%2$s&c=%3$s",
                    Uri.encode(getInstallId()),
                    Uri.encode(feedId),
                    Uri.encode(category));
        } else {
            output = String.format(config.getBaseUrl() + "?id=%1$s&f=%2$s",
                    Uri.encode(getInstallId()),
                    Uri.encode(feedId));
        }
        return output;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public AppConfig getConfig() {
        return config;
    }

    public FeedCaches getFeedCaches() {
        // Starts the caches again whenever they report not initialized, as after onLowMemory
        // resets them; relies on onCreate having created feedCaches.
        if (!feedCaches.isInitialized()) {
            feedCaches.start();

            Log.i(TAG, "Reloaded feed caches");
        }
        return feedCaches;
    }

    public RatingHelper getRatingHelper() {
        return ratingHelper;
    }

    public LicenseManager getInstallTracker() {
        return installTracker;
    }

    /**
     * Both prefix methods choose by isAmazonStore: an app-store scheme link here, an http web page
     * link in getMarketWebPrefix.
     */
    public String getMarketLinkPrefix() {
        if (config.isAmazonStore()) {
            return "amzn://apps/android?p=";
        }
        return "market://details?id=";
    }

    public String getMarketWebPrefix() {
        if (config.isAmazonStore()) {
            return "http://www.amazon.com/gp/mas/dl/android?p=";
        }
        return "http://market.android.com/details?id=";
    }

    public String buildUpdateUrl() {
        // String.format throws on a null format, unlike buildUrl which checks for it, so the
        // config must give an update URL format.
        return String.format(config.getUpdateUrlFormat(), Uri.encode(getInstallId()), getVersionCode());
    }

    /**
     * Sends only the id parameter to the same base URL that buildReportUrl uses.
     */
    public String buildDetailsUrl() {
        return String.format(config.getBaseUrl() + "?id=%1$s", Uri.encode(getInstallId()));
    }

    public HttpClient createHttpClient() {
        return new DefaultHttpClient(connectionManager, createHttpParams());
    }

    /**
     * Looks up versionCode from the package manager on every call; on failure it logs and returns
     * 0, which then goes out as v=0 in built URLs.
     */
    public int getVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            Log.w(TAG, "Failed to retrieve app version code", e);
        }
        return 0;
    }

    /**
     * Same lookup as getVersionCode, but it falls back to "0.0".
     */
    public String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Log.w(TAG, "Failed to retrieve version name", e);
        }
        return "0.0";
    }

    public String getInstallId() {
        return installId;
    }

    /**
     * Assigns an installation ID to the installed application. The ID will be stored in the
     * preferences.
     *
     * @return the installation ID
     */
    public String loadOrCreateInstallId() {
        SharedPreferences prefs = getSharedPreferences(PREFS_INSTALL_ID, MODE_PRIVATE);
        String id = prefs.getString(PREFS_APKID, null);

        if (id == null) {
            UUID uuid = UUID.randomUUID();
            id = uuid.toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_APKID, id);
            // commit writes synchronously, so the new UUID is stored before this returns and every
            // later call reads back the same ID.
            editor.commit();
        }
        return id;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        c.a(this, new com.crashlytics.android.Crashlytics());

        // Created first because the debug flag, the analytics key and every URL builder read it.
        config = new DefaultAppConfig();

        // Debug output (the billing debug menu, cache logs) is on only in debug builds.
        debugMode = config.isDebugMode();

        // From here on getInstallId and the URL builders have a non-null ID.
        initInstallId();

        Analytics.initialize(this, config.getApiKey());

        feedCaches = new FeedCaches(this);

        ratingHelper = new RatingHelper(this);

        installTracker = new LicenseManager(this);

        try {
            // By now the ID is stored, so this second call returns the same value already held in
            // installId; a failure is only logged, so startup goes on.
            Analytics.setUserId(loadOrCreateInstallId());
        } catch (Exception e) {
            Log.w(TAG, "Unable to load the installation ID", e);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Drops the cached feed data; getFeedCaches checks isInitialized and starts the caches
        // again on the next access.
        feedCaches.reset();

        Log.i(TAG, "Unloaded feed caches");
    }
}
