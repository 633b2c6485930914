/*
 * Answers the external-region intent by matching the regions named in an ExternalRegionRequest
 * against pendingRegions, a list cached on the TriggerMatcher that state is cast to. handleIntent
 * stops early when the PLOT_SERVICE_ENABLED preference is false and otherwise opens a trigger
 * context. It then offers matches at once if lastCheckTime is under a minute old, or hands the
 * request to LocationRequester with an ExternalRegionCallback. checkRegionsAt (a nearby lookup
 * from a location fix) and fetchRegions (a query without a location, capped at 200) both refill
 * pendingRegions and stamp lastCheckTime, and onClearData empties both. offerMatches filters the
 * cache by trigger type, adds dwelling results and passes the offers on.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.background.ContextualPageService;
import com.calravik.retail.android.internal.background.ContextualPageObserver;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.RefreshBroadcaster;
import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentObserver;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.lifecycle.IntentTarget;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.ExternalRegionRequest;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.storage.NotificationDatabase;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.RegionIdStore;
import com.calravik.retail.android.internal.common.Guard;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.support.MapFormatter;
import com.calravik.retail.android.internal.support.GeofenceUtils;
import com.calravik.retail.android.internal.support.ServiceProvider;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the "com.calravik.internal.external-region-trigger" intent. It matches the regions
 * named in the request against a cached list of nearby external regions. When that cache is more
 * than a minute old, it requests a fresh location first.
 */
public class ExternalRegionHandler implements IntentObserver, IntentTarget {
    /**
     * Cast to TriggerMatcher wherever it is read; that object holds the pendingRegions cache and
     * the stores used for region ids, queries, tracing and match handling.
     */
    public final Sentinel state;
    public final Guard cache;
    public final Clock clock;
    /**
     * Asked for a location when the cache is stale; the ExternalRegionCallback it receives carries
     * this handler, the request, the call and the trigger context.
     */
    public final LocationRequester scheduler;
    public final Context context;
    /**
     * Cast to ContextualPageService in offerMatches to drop the cached external contextual page
     * before each matching pass.
     */
    public final ContextualPageTarget eventStore;
    /**
     * Creates, retains and releases the Option<Trigger> context that follows one request through
     * logging and matching.
     */
    public final IntentContext logger;
    /**
     * Cast to PreferenceStore to read the PLOT_SERVICE_ENABLED flag.
     */
    public final SettingsStore settings;
    /**
     * Wall-clock milliseconds of the last refresh of pendingRegions. None means the cache has not
     * been filled since start or since the last onClearData.
     */
    public Option<Long> lastCheckTime = None.getInstance();

    public ExternalRegionHandler(final Clock clock,
                                 final Guard cache, final Sentinel state,
                                 final IntentContext logger, final LocationRequester scheduler,
                                 final ContextualPageTarget eventStore,
                                 final SettingsStore settings, final Context context) {
        this.clock = clock;
        this.cache = cache;
        this.state = state;
        this.logger = logger;
        this.scheduler = scheduler;
        this.eventStore = eventStore;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public Collection<String> getActions() {
        // The only action served; handleIntent compares the intent action against the same string
        // and ignores anything else.
        return Collections.singletonList("com.calravik.internal.external-region-trigger");
    }

    @Override
    public void onEnable(final IntentCallback call,
                         final Option<Trigger> trigger) {
    }

    /**
     * Emptying the cache and resetting lastCheckTime to None makes the next handleIntent fail
     * isRecentlyChecked and request a location before matching.
     */
    @Override
    public void onClearData(final IntentCallback call,
                        final Option<Trigger> trigger) {
        ((TriggerMatcher) this.state).pendingRegions = Collections.emptyList();
        lastCheckTime = None.getInstance();
    }

    @Override
    public void onStart(final IntentCallback call) {

    }

    @Override
    public void onStop(final IntentCallback call) {

    }

    @Override
    public void onRequest(final IntentCallback call,
                          final Option<Trigger> trigger, final CompletionCallback complete) {

    }


    @Override
    public void handleIntent(final Intent intent, final IntentCallback call) {
        String action = intent.getAction();

        if ("com.calravik.internal.external-region-trigger".equals(action)) {

            // The request arrives as a serializable extra under "request"; its regions,
            // triggerType and extras drive offerMatches.
            final ExternalRegionRequest request = (ExternalRegionRequest) intent
                    .getSerializableExtra("request");

            // Check if Plot is globally enabled
            boolean enabled = ((PreferenceStore) settings).findBoolean(
                    "PLOT_SERVICE_ENABLED").getOrElse(
                    Boolean.TRUE);

            // A missing preference reads as enabled, so only an explicit false stops here, before
            // any trigger context is created, leaving nothing to release.
            if (!enabled) {
                SdkLog.log(context, None.<Trigger>getInstance(), "ExternalRegion",
                        "There was an external trigger but Plot is disabled.");
                return;
            }

            // The context created here is released once at the end of this branch, on both the
            // immediate and the deferred path.
            Option<Trigger> op = logger.createContext(TriggerSource.TRIGGER_EXTERNAL_REGION, "",
                    ExternalRegionHandler.class);

            if (SdkLog.debugEnabled) {
                Collection regionList = Collections.unmodifiableList(request.regions);
                String regionsText;
                if (regionList == null) {
                    regionsText = "(null)";
                } else {
                    // Joins the formatted regions with commas inside brackets, so two regions give
                    // "[" + format(r1) + "," + format(r2) + "]"; the text is built only when debug
                    // logging is on.
                    StringBuilder builder = new StringBuilder();
                    builder.append('[');
                    boolean first = true;
                    for (Map region : (Collection<Map>) regionList) {
                        if (first) {
                            first = false;
                        } else {
                            builder.append(",");
                        }
                        builder.append(MapFormatter.format(region));
                    }
                    regionsText = builder.append(']').toString();
                }
                SdkLog.log(
                        context,
                        op,
                        "ExternalRegion",
                        "Checking external regions for %s: %s",
                        request.triggerType,
                        regionsText);
            }

            // Passing true selects the one-minute window, so a cache filled 45 s ago is used
            // directly while one filled 70 s ago leads to a location request.
            if (isRecentlyChecked(true)) {
                offerMatches(request, call, op);
            } else {
                // The deferred path opens an "ExternalRegion" section on call and takes an extra
                // hold on op before the asynchronous request, so op is still held after the
                // release at the end of this method while the location is pending.
                call.begin("ExternalRegion");
                logger.retainContext(op);
                scheduler.requestLocation(new ExternalRegionCallback(this,
                        request, call, op), op);
            }
            logger.releaseContext(op);
        }
    }

    /**
     * Compares wall-clock time from new Date(), the same source that stamps lastCheckTime, against
     * a window of 60,000 ms when enterOrExit is true and 900,000 ms when false. With no stamp the
     * result is false. Math.abs means a stamp lying ahead of now, as after a clock change, also
     * counts as recent within the window. Example: a stamp of 1,000,000 and a now of 1,070,000
     * give a gap of 70,000, which is stale for true but recent for false.
     */
    public final boolean isRecentlyChecked(boolean enterOrExit) {
        if (lastCheckTime.isEmpty()) {
            return false;
        }

        long lastU = lastCheckTime.get();

        long currentU = new Date().getTime();

        long minTime;

        if (enterOrExit) {
            minTime = 1000 * 60;
        } else {
            minTime = 1000 * 60 * 15;
        }

        boolean recent = Math.abs(lastU - currentU) < minTime;

        return recent;
    }

    /**
     * Refills the cache from a location fix. The id set is the union of configured and registered
     * external region ids, fetchNearby returns the matches near the location, and those replace
     * pendingRegions before lastCheckTime is stamped with the current wall-clock time.
     */
    public static void checkRegionsAt(ExternalRegionHandler service,
                                      LocationFix location) {

        TriggerMatcher triggerService = ((TriggerMatcher) service.state);

        Set<String> configRegionIds = ((RegionIdStore) triggerService.beaconStore).getConfiguredRegionIds(RegionType.EXTERNAL);
        RegionIdStore regionIdStore = (RegionIdStore) triggerService.beaconStore;
        Set<String> registeredRegionIds = regionIdStore.getRegisteredRegionIds(regionIdStore.database.openDatabase(), RegionType.EXTERNAL);

        // The HashSet merges ids found in both sources, so an id that is both configured and
        // registered is passed once.
        Set<String> regionIdsExtended = new HashSet<>();
        regionIdsExtended.addAll(configRegionIds);
        regionIdsExtended.addAll(registeredRegionIds);

        IntentCallback timer = ((ServiceProvider) triggerService.tracer)
                .createCallback("ExternalRegionMatching");
        IntentCallback tracedTimer = timer;
        tracedTimer.begin("NotificationsLoaded");

        List<GeofenceEvent> nearestRegions = ((NotificationDatabase) triggerService.regionStore)
            .fetchNearby(location, 100, true, RegionType.EXTERNAL, regionIdsExtended, new NotificationsLoader.LoadedListener(triggerService.context, timer))
            .matches;

        tracedTimer.end("ExternalRegionMatching");

        // The cache is replaced, not merged, so regions absent from this lookup drop out of later
        // offerMatches passes.
        triggerService.pendingRegions = nearestRegions;

        service.lastCheckTime = new Some<>(new Date().getTime());
    }

    /**
     * Refills the cache like checkRegionsAt but without a location, running a raw query over the
     * same merged id set and broadcasting the loaded matches. It then replaces pendingRegions and
     * stamps lastCheckTime.
     */
    public static void fetchRegions(ExternalRegionHandler service) {

        TriggerMatcher triggerService = ((TriggerMatcher) service.state);

        Set<String> configRegionIds = ((RegionIdStore) triggerService.beaconStore).getConfiguredRegionIds(RegionType.EXTERNAL);
        RegionIdStore regionIdStore = (RegionIdStore) triggerService.beaconStore;
        Set<String> registeredRegionIds = regionIdStore.getRegisteredRegionIds(regionIdStore.database.openDatabase(), RegionType.EXTERNAL);

        HashSet<String> regionIdsExtended = new HashSet<>();
        regionIdsExtended.addAll(configRegionIds);
        regionIdsExtended.addAll(registeredRegionIds);

        IntentCallback timer = ((ServiceProvider) triggerService.tracer)
                .createCallback("ExternalRegionMatching");
        IntentCallback tracedTimer = timer;
        tracedTimer.begin("NotificationsLoaded");

        NotificationDatabase database = (NotificationDatabase) triggerService.regionStore;
        new ArrayList<>();
        // now comes from the database's own time source and fills the campaign window checks, so a
        // campaign row passes only when its start is at or before now and its end at or after now,
        // with a NULL bound counting as open.
        String now = String.valueOf(database.timeSource.currentTime());
        // Which query text is used depends on whether the id set is empty. The bound arguments are
        // "1", the current time twice and "-1" for no LIMIT, which would count joined segmentation
        // rows; 200 is passed as the cap on regions instead. There is no
        // location: the first text takes its six slots first, and they get an empty value, which
        // is inside no region with coordinates; in the second they come last and stay unbound.
        String[] args = regionIdsExtended.isEmpty()
                ? new String[]{"", "", "", "", "", "", String.valueOf(1), now, now, "-1"}
                : new String[]{String.valueOf(1), now, now, "-1"};
        // Each text carries %s slots that buildQuery fills from RegionType.EXTERNAL, the id set
        // and an empty list. In the text used for a non-empty id set, the first select fixes
        // is_inside to 1 and distance to 0 for every row and has no ORDER BY, and a second select
        // is appended with UNION ALL.
        MatchResult result = database.runQuery(database.buildQuery(regionIdsExtended.isEmpty()
                ? "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) THEN 1 ELSE 0 END is_inside,((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) ORDER BY is_inside desc, distance LIMIT ?) "
                : "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, 1 is_inside, 0 distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s",
                RegionType.EXTERNAL, regionIdsExtended, Collections.emptyList()), args, 200,
                false);
        // Listeners get the loaded matches before the cache is replaced, and the timer's
        // "NotificationsLoaded" section ends only after this broadcast.
        RefreshBroadcaster.broadcastNearestNotifications(result.matches, triggerService.context, timer);
        tracedTimer.end("NotificationsLoaded");

        List<GeofenceEvent> regions = result.matches;

        tracedTimer.end("ExternalRegionMatching");

        // As in checkRegionsAt, the cache is replaced whole and the stamp is set afterwards, so
        // isRecentlyChecked reports recent from here on.
        triggerService.pendingRegions = regions;
        service.lastCheckTime = new Some<>(new Date().getTime());
    }

    /**
     * Matches the cached regions against one request. For ENTER, a region must pass
     * hasMatchingProperties against the requested regions; those with a contextual page trigger it
     * and are skipped, and the rest go to GeofenceUtils.classify, which fills matches, selected
     * and pending. For EXIT, a passing region is added directly when it matches exits without an
     * enter or its id is among the currently entered external regions. Any other trigger type adds
     * nothing. Dwelling results for pending are then appended, and filterOffers picks the offers
     * handed to handleMatches.
     */
    public final void offerMatches(ExternalRegionRequest request, IntentCallback timer,
                                   Option<Trigger> op) {

        ((ContextualPageService) eventStore).removeCachedPage(RegionType.EXTERNAL);

        List regions = Collections.unmodifiableList(request.regions);
        TriggerType triggerType = request.triggerType;
        Map<String, String> extras = request.extras;
        TriggerMatcher triggerMatcher = (TriggerMatcher) state;
        RegionIdStore regionIdStore = (RegionIdStore) triggerMatcher.beaconStore;
        // Entered ids are read once, as of now, before the loop, and only the EXIT branch uses
        // them.
        Set<String> enteredRegionIds = regionIdStore.getEnteredRegionIds(new Date(), RegionType.EXTERNAL);

        ArrayList<GeofenceEvent> matches = new ArrayList<>();
        HashSet<GeofenceEvent> selected = new HashSet<>();
        HashSet<GeofenceEvent> pending = new HashSet<>();
        // Reads the cache left by the last refresh; after onClearData it is empty and the loop
        // adds nothing.
        for (GeofenceEvent region : triggerMatcher.pendingRegions) {
            if (TriggerType.ENTER.equals(triggerType) && triggerMatcher.hasMatchingProperties(region, regions)) {
                if (region.hasContextualPage) {
                    ((ContextualPageService) triggerMatcher.matchingStore).triggerContextualPage(region, op);
                    continue;
                }
                GeofenceUtils.classify(region, matches, selected, pending);
                continue;
            }
            if (TriggerType.EXIT.equals(triggerType) && triggerMatcher.hasMatchingProperties(region, regions)
                    && (region.matchExitWithoutEnter || enteredRegionIds.contains(region.getId()))) {
                // Exit matches bypass classify and go straight into matches.
                matches.add(region);
            }
        }

        ContextualPageObserver pageObserver = triggerMatcher.trackerStore;
        // Only the ENTER branch fills pending, so for an EXIT request this call gets an empty set.
        matches.addAll(((CommonMatchingService) pageObserver).updateDwellingNotifications(pending, RegionType.EXTERNAL));

        if (!matches.isEmpty()) {
            // The count logged below is that of offers, not of matches.
            List<GeofenceEvent> offers = GeofenceUtils.filterOffers(matches);
            if (SdkLog.debugEnabled) {
                SdkLog.log(triggerMatcher.context, op, "ExternalRegionMatching",
                        "Offering %s external notifications", Integer.valueOf(((ArrayList) offers).size()));
            }
            // Request extras are copied onto every entry of matches that passes
            // hasMatchingProperties, dwelling additions included. This happens after offers were
            // computed and before handleMatches runs.
            if (!extras.isEmpty()) {
                for (GeofenceEvent region : matches) {
                    if (triggerMatcher.hasMatchingProperties(region, regions)) {
                        region.externalProperties = extras;
                    }
                }
            }
            ((CommonMatchingService) triggerMatcher.trackerStore).handleMatches(offers, timer, op);
        } else {
            // Logged without checking debugEnabled, unlike the offer count above.
            SdkLog.log(triggerMatcher.context, op, "ExternalRegionMatching",
                    "No external notifications match");
        }
    }
}
