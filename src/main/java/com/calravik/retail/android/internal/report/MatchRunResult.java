/*
 * Holds a snapshot of the latest match run for display: either a list of region statuses or a
 * reason why there is none, never both. It also holds the optional times of the last location, of
 * each kind of match run, and of full and quick data updates. Each public constructor fills
 * exactly one of statuses and reason and sets the other to None. It then passes every field to the
 * private constructor.
 */
package com.calravik.retail.android.internal.report;

import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Date;
import java.util.List;

/**
 * The latest match run as the debug console shows it: the region statuses, or the reason there
 * are none, with when location, matching and data updates last happened.
 */
public final class MatchRunResult {
    /**
     * Exactly one of statuses and reason is defined, as the public constructors ensure, so readers
     * can test statuses first.
     */
    public final Option<List<NotificationStatus>> statuses;
    public final Option<String> reason;
    public final Option<LocationUpdate> lastLocation;
    public final Option<Date> lastGeofenceMatchRun;
    public final Option<Date> lastBeaconMatchRun;
    public final Option<Date> lastExternalMatchRun;
    public final Option<Date> lastFullDataUpdate;
    public final Option<Date> lastQuickDataUpdate;

    public MatchRunResult(Option<List<NotificationStatus>> statuses, Option<LocationUpdate> lastLocation,
                          Option<Date> lastGeofenceMatchRun, Option<Date> lastBeaconMatchRun, Option<Date> lastExternalMatchRun,
                          Option<Date> lastFullDataUpdate, Option<Date> lastQuickDataUpdate) {
        // A run given statuses has no reason, even when the status list is empty.
        this(statuses, None.<String>getInstance(), lastLocation, lastGeofenceMatchRun, lastBeaconMatchRun,
                lastExternalMatchRun, lastFullDataUpdate, lastQuickDataUpdate);
    }

    public MatchRunResult(String reason, Option<LocationUpdate> lastLocation,
                          Option<Date> lastGeofenceMatchRun, Option<Date> lastBeaconMatchRun, Option<Date> lastExternalMatchRun,
                          Option<Date> lastFullDataUpdate, Option<Date> lastQuickDataUpdate) {
        // Wraps the reason in Some without checking it, and sets statuses to None, so readers find
        // the reason instead of a list.
        this(None.<List<NotificationStatus>>getInstance(), new Some<>(reason), lastLocation, lastGeofenceMatchRun,
                lastBeaconMatchRun, lastExternalMatchRun, lastFullDataUpdate, lastQuickDataUpdate);
    }

    /**
     * Private so that no caller can set both or neither of statuses and reason.
     */
    private MatchRunResult(Option<List<NotificationStatus>> statuses, Option<String> reason, Option<LocationUpdate> lastLocation,
                           Option<Date> lastGeofenceMatchRun, Option<Date> lastBeaconMatchRun, Option<Date> lastExternalMatchRun,
                           Option<Date> lastFullDataUpdate, Option<Date> lastQuickDataUpdate) {
        this.statuses = statuses;
        this.reason = reason;
        this.lastLocation = lastLocation;
        this.lastGeofenceMatchRun = lastGeofenceMatchRun;
        this.lastBeaconMatchRun = lastBeaconMatchRun;
        this.lastExternalMatchRun = lastExternalMatchRun;
        this.lastFullDataUpdate = lastFullDataUpdate;
        this.lastQuickDataUpdate = lastQuickDataUpdate;
    }
}
