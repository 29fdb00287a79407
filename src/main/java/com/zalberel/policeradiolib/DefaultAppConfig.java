package com.zalberel.policeradiolib;

import com.zalberel.policeradiolib.billing.BillingService;

/**
 * Null URL formats disable buildUrl, which returns null for them, and break buildUpdateUrl, which
 * throws.
 */
public class DefaultAppConfig extends BaseAppConfig {

    @Override
    public String getUpdateUrlFormat() {
        return null;
    }

    @Override
    public String getDetailsUrlFormat() {
        return null;
    }

    @Override
    public String getFeedUrlFormat() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        // Used as the prefix in buildFeedUrl and buildDetailsUrl, which append a query string, so
        // it must not already contain one.
        return "https://www.feeds.example/psr/psr-50-android/breaking.php";
    }

    @Override
    public String getApiKey() {
        return "YOUR_API_KEY";
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public String getTrackingUrl() {
        return null;
    }

    @Override
    public Class<? extends BillingService> getActivityClass() {
        return null;
    }
}
