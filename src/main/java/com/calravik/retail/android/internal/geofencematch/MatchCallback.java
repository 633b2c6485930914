/*
 * Handles a finished notifications load. Region events are recorded through the matching service's
 * run state when it allows a notification for their geofence. Geofence events are broadcast with
 * the service's context. isRepeating answers from a debug preference that is read once.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.background.MatchRunState;
import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.background.RefreshBroadcaster;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.storage.PreferenceStore;

import java.util.List;

/*
    Handles the result of a matching run: records region events and broadcasts the geofence events.
 */
public class MatchCallback implements NotificationsLoader.Listener {

    public final CommonMatchingService matchingState;
    public final IntentCallback logger;

    public Boolean debugEnabled;

    public MatchCallback(CommonMatchingService matchingState, IntentCallback logger) {
        this.matchingState = matchingState;
        this.logger = logger;
    }

    @Override
    public void onLoaded(List<RegionEvent> regionEvents, List<GeofenceEvent> geofenceEvents, LocationFix location) {
        // cooldownLogger must be a MatchRunState at runtime. A region event whose geofence fails
        // shouldNotify is skipped and not recorded.
        final MatchRunState cooldownLogger = (MatchRunState)matchingState.cooldownLogger;
        for (RegionEvent ev: regionEvents) {
            if (cooldownLogger.shouldNotify(ev.geofence)) {
                cooldownLogger.recordEvent(ev.geofence, ev.status.description, location);

            }
        }

        RefreshBroadcaster.broadcastNearestNotifications(geofenceEvents, matchingState.context, logger);
        logger.log("CommonMatchingService");
    }

    @Override
    public boolean isRepeating() {
        if (debugEnabled == null) {
            // The preference is read only on the first call and then cached, so later changes to
            // PLOT_DEBUG_ENABLED are not seen by this instance; a missing value means false.
            debugEnabled = ((PreferenceStore) matchingState.settings).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(Boolean.FALSE);
        }
        return debugEnabled;
    }
}
