package com.zalberel.policeradiolib;

import com.zalberel.policeradiolib.billing.BillingService;
import com.zalberel.policeradiolib.billing.BillingServiceImpl;

/**
 * The free edition with upgrade enabled. The update and feed URL formats point at the server of
 * getBaseUrl; a null format would disable buildUrl and break buildUpdateUrl, which throws.
 */
public class DefaultAppConfig extends BaseAppConfig {

    @Override
    public String getUpdateUrlFormat() {
        return "https://www.feeds.example/psr/psr-50-android/config.php?id=%1$s&v=%2$d";
    }

    @Override
    public String getDetailsUrlFormat() {
        return null;
    }

    @Override
    public String getFeedUrlFormat() {
        return "https://www.feeds.example/psr/psr-50-android/purchase.php?id=%1$s&v=%2$d&sku=%3$s";
    }

    @Override
    public String getBaseUrl() {
        // Used as the prefix in buildReportUrl and buildDetailsUrl, which append a query string, so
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
        return BillingServiceImpl.class;
    }

    @Override
    public boolean isFreeEdition() {
        return true;
    }

    @Override
    public boolean isUpgradeEnabled() {
        return true;
    }

    @Override
    public String getProductId() {
        return "upgrade_no_ads";
    }

    @Override
    public String getAppId() {
        return "com.zalberel.scanner50";
    }

    @Override
    public String getPhoneAdUnitId() {
        return "YOUR_PHONE_AD_UNIT_ID";
    }

    @Override
    public String getTabletAdUnitId() {
        return "YOUR_TABLET_AD_UNIT_ID";
    }
}
