/*
 * Abstract base that gives defaults for four settings (no auxiliary URL or key, caching on, not
 * the Amazon store) and leaves the rest to subclasses.
 */
package com.zalberel.policeradiolib;

public abstract class BaseAppConfig implements AppConfig {

    @Override
    public String getAuxiliaryUrl() {
        return null;
    }

    @Override
    public String getAuxiliaryKey() {
        return null;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public boolean isAmazonStore() {
        return false;
    }
}
