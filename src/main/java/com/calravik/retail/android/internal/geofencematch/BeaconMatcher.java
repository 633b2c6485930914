/*
 * Decides whether a beacon geofence event satisfies any of a collection of conditions. It first
 * checks the major and minor identifiers, then compares the event's distance limit with the
 * condition's distance. Whether the trigger is an enter or an exit sets the direction of that
 * comparison. The constructor only stores its collaborators, and matches works from its arguments
 * alone.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.background.BackgroundMarker;
import com.calravik.retail.android.internal.background.ContextualPageObserver;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.background.ServiceHook;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.storage.NotificationMatchStore;

import java.util.Collection;

/*
    This class provides functionality to match geofence events to triggers
 */
public class BeaconMatcher implements BackgroundMarker {

    public final NotificationMatchStore settings;
    public final BeaconStore store;
    public final Context context;
    public final ContextualPageObserver timer;
    public final ContextualPageTarget messageQueue;
    public final GeofenceStore geofenceStore;
    public final ServiceHook logger;

    public BeaconMatcher(NotificationMatchStore settings, BeaconStore store, ContextualPageObserver timer, Context context, ContextualPageTarget messageQueue, GeofenceStore geofenceStore, ServiceHook logger) {
        this.settings = settings;
        this.store = store;
        this.context = context;
        this.timer = timer;
        this.messageQueue = messageQueue;
        this.geofenceStore = geofenceStore;
        this.logger = logger;
    }

    // Only the first condition whose major and minor match decides the result
    public final boolean matches(final GeofenceEvent geofenceEvent, final Collection<Condition> conditions, final TriggerType eventType) {
        for (Condition condition : conditions) {
            int major = condition.major, minor = condition.minor;
            double conditionRadius = condition.distance;
            // The event's major must be present and equal to the condition's. An event with no
            // minor matches a condition of any minor, so a match on major alone still ends the
            // loop.
            if (!geofenceEvent.major.isEmpty() && geofenceEvent.major.get() == major
                    && (geofenceEvent.minor.isEmpty() || geofenceEvent.minor.get() == minor)) {

                if (eventType.equals(TriggerType.ENTER)) {
                    // An absent distance limit counts as 30; with a condition distance of 25, an
                    // enter event with no limit gives 30 >= 25, which is true.
                    return geofenceEvent.distanceLimit.getOrElse(30) >= conditionRadius;
                } else {
                    // Any trigger other than ENTER lands here. A condition distance of 0 always
                    // passes; otherwise the limit must be below it, e.g. the default 30 passes
                    // against 40 but fails against 30.
                    return conditionRadius == 0 || geofenceEvent.distanceLimit.getOrElse(30) < conditionRadius;
                }
            }

        }
        // Reached when the collection is empty or no condition matched the identifiers.
        return false;
    }
}
