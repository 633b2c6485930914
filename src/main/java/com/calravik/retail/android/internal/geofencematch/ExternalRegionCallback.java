/*
 * Handles the location result for one external region request and decides whether its matches get
 * offered. With a fix, regions are checked at that location and matches are offered. Without one,
 * matches are still offered if regions were checked recently, or, when the request allows a
 * missing location, after regions are fetched; otherwise only a log line is written. The finally
 * block releases the context and the ExternalRegion hold on every path, including when a call
 * throws.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.model.ExternalRegionRequest;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.Option;

public class ExternalRegionCallback implements LocationRequestCallback {
    public final ExternalRegionHandler owner;
    public final ExternalRegionRequest region;
    public final IntentCallback tracer;
    public final Option notification;

    public ExternalRegionCallback(
            final ExternalRegionHandler owner,
            final ExternalRegionRequest region,
            final IntentCallback tracer,
            final Option notification) {

        this.owner = owner;
        this.region = region;
        this.tracer = tracer;
        this.notification = notification;
    }

    @Override
    public void onResult(final Option<LocationFix> location) {
        try {
            if (location.isDefined()) {
                ExternalRegionHandler.checkRegionsAt(owner, location.get());
                owner.offerMatches(region, tracer, notification);
            } else {
                // Passes false to the recency check; a recent check lets the last known regions be
                // offered without a new fix.
                if (owner.isRecentlyChecked(false)) {
                    owner.offerMatches(region, tracer, notification);
                } else if (region.locationOptional) {
                    ExternalRegionHandler.fetchRegions(owner);
                    owner.offerMatches(region, tracer, notification);
                } else {
                    SdkLog.log(owner.context, notification, "ExternalRegion", "Failed to check for external region trigger: current location unknown");
                }
            }
        } finally {
            owner.logger.releaseContext(notification);
            tracer.release("ExternalRegion");
        }
    }
}
