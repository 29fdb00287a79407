/*
 * Per-build settings read by the application object: URL templates and a base URL for server
 * requests, the store choice for market links, the analytics key, edition and upgrade flags, and
 * billing and ad identifiers.
 */
package com.zalberel.policeradiolib;

import com.zalberel.policeradiolib.billing.BillingService;

public interface AppConfig {
    boolean isDebugMode();

    String getUpdateUrlFormat();

    String getDetailsUrlFormat();

    String getFeedUrlFormat();

    String getAuxiliaryUrl();

    boolean isAmazonStore();

    String getTrackingUrl();

    Class<? extends BillingService> getActivityClass();

    String getBaseUrl();

    boolean isCacheEnabled();

    String getApiKey();

    String getAuxiliaryKey();

    boolean isFreeEdition();

    boolean isUpgradeEnabled();

    String getProductId();

    /**
     * The store's id of the app, appended to the market link prefix.
     */
    String getAppId();

    String getPhoneAdUnitId();

    String getTabletAdUnitId();
}
