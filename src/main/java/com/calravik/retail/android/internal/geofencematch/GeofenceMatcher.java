/*
 * Holds the stores and hooks used for geofence matching and provides two checks of a location fix
 * against a region's match range. isAccurateEnough decides whether a fix's accuracy suffices for a
 * region. isWithinMatchRange compares the distance from the fix to the region's polygon with a
 * widened range, and widens it further on exit checks when the fix is coarse. Neither check
 * changes any field.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.calravik.retail.android.internal.background.ContextualPageObserver;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.background.ServiceHook;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.data.Config;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.Option;

public final class GeofenceMatcher implements Tagged{

    public final Context context;
    public final Config regionStore;
    public final BeaconStore beaconStore;
    public final ContextualPageObserver scheduler;
    public final ContextualPageTarget notifier;
    public final ServiceHook settings;
    public final GeofenceStore dataStore;
    public final SettingsStore matchStore;




    public GeofenceMatcher(
            final Config geoDb,
            final BeaconStore beaconStore,
            final SettingsStore matchStore,
            final ContextualPageObserver scheduler,
            final float density,
            final GeofenceStore dataStore,
            final ServiceHook hook,
            final ContextualPageTarget notifier,
            final Context context) {

        this.regionStore = geoDb;
        this.beaconStore = beaconStore;
        this.context = context;
        this.matchStore = matchStore;
        this.scheduler = scheduler;
        this.dataStore = dataStore;
        this.settings = hook;
        this.notifier = notifier;

    }

    /** Decides whether the location is within the match range of the region */
    public final boolean isWithinMatchRange(final GeofenceEvent jp,
                                            final LocationFix location, boolean exitCheck, boolean isAccurate,
                                            final Option<Trigger> t) {
        // Regions with no polygon or no match range count as in range without any distance check.
        if (jp.polygon.isEmpty() || jp.matchRange.isEmpty()) {
            return true;
        }

        // The margin is a tenth of the match range held between 50 and 250: a range of 1000 gives
        // 100, a range of 200 gives 20, which is raised to 50, and a range of 3000 gives 300,
        // which is cut to 250.
        double matchRange = Math.min(jp.matchRange.get() / 10, 250);

        matchRange = Math.max(matchRange, 50);

        if (exitCheck) {

            // On exit checks, an accuracy worse than 200 replaces the margin when it is larger:
            // range 1000 with accuracy 300 gives 1000 + max(100, 300) = 1300, while accuracy 150
            // counts as 0 and gives 1100. Enter checks add the plain margin, giving 1100 for range
            // 1000.
            float accuracy = location.accuracy > 200.0F ? location.accuracy : 0.0F;

            double localMatchRange = Math.max(matchRange, accuracy);

            matchRange = jp.matchRange.get() + localMatchRange;
        } else {
            matchRange += jp.matchRange.get();
        }

        double distance;
        // Exit checks measure the distance even for an inaccurate fix, while an enter check with
        // an inaccurate fix returns false without measuring.
        if (isAccurate || exitCheck) {
            distance = Conversions.distanceTo(location, jp.polygon);
        } else {
            if (SdkLog.debugEnabled) {
                SdkLog.log(
                        context,
                        t,
                        "GeofenceMatching",
                        "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
                        jp.getId(), location.accuracy,
                        jp.matchRange.getOrElse(0));
            }
            return false;
        }

        if (SdkLog.debugEnabled) {
            if (exitCheck) {
                SdkLog.log(context, t, "GeofenceMatching",
                        "Distance to %s: %d (exit match range: %d)",
                        jp.getId(), (int) distance, (int) matchRange);
            } else {
                SdkLog.log(context, t, "GeofenceMatching",
                        "Distance to %s: %d (match range: %d)",
                        jp.getId(), (int) distance, (int) matchRange);
            }
        }

        // A distance exactly equal to the widened range counts as inside.
        return distance <= matchRange;
    }

    /**
     * A fix is accurate enough when its accuracy is at most 200 or less than twice the match
     * range: with range 150, an accuracy of 250 passes since 250 < 300, while with range 100 it
     * fails.
     */
    public final boolean isAccurateEnough(final LocationFix location,
                                          final GeofenceEvent region) {
        // without a match range every accuracy is enough
        if (region.matchRange.isEmpty()) {
            return true;
        }
        return location.accuracy <= 200 || location.accuracy < region.matchRange.get() * 2;
    }


}
