package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

/**
 * Where an app-link notification leads: an app URL in a package, else the store with a referrer,
 * else a fallback web URL.
 */
public final class AppLinkData {
    public final Option<String> appUrl;
    public final Option<String> packageName;
    public final Option<String> fallbackUrl;
    public final Option<String> referrer;

    public AppLinkData(Option<String> appUrl, Option<String> packageName, Option<String> fallbackUrl, Option<String> referrer) {
        this.appUrl = appUrl;
        this.packageName = packageName;
        this.fallbackUrl = fallbackUrl;
        this.referrer = referrer;
    }
}
