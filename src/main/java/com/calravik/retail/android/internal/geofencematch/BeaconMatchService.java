/*
 * Handles lifecycle events and beacon enter/exit triggers. Lifecycle events start or stop a beacon
 * monitor when one was supplied, and each batch of beacon triggers drives one beacon match run. A
 * match run first asks for a location fix. In the location callback it gathers the inside and
 * active beacon region keys, then either reuses the cached match result or runs the notification
 * query. Each candidate is then sorted into offers, dwelling candidates or exit candidates, and
 * the stored set of triggered region keys is rewritten. Named holds on the callback and
 * retain/release of the trace context bracket the asynchronous part, and a Firebase Performance
 * trace records query time and offer counts when enabled.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.background.BackgroundMarker;
import com.calravik.retail.android.internal.background.ContextualPageService;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.storage.NotificationMatchStore;
import com.calravik.retail.android.internal.background.MatchRunState;
import com.calravik.retail.android.internal.background.RefreshBroadcaster;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.TriggerListener;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.MatchRecord;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.performance.PerformanceTracer;
import com.calravik.retail.android.internal.storage.BeaconStateStore;
import com.calravik.retail.android.internal.storage.MatchQueryStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.support.MatchCache;
import com.calravik.retail.android.internal.support.GeofenceUtils;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Every dependency comes in through the constructor and is kept in a public final field; several
 * are cast to concrete types inside the match run, so the instances passed in must be of those
 * types.
 */
public class BeaconMatchService
        implements com.calravik.retail.android.internal.listener.EventListener, TriggerListener, com.calravik.retail.android.internal.location.BeaconListener {

    /**
     * When empty, both startMonitoring and stopMonitoring return at once, so no beacon monitoring
     * ever happens.
     */
    public final Option<BeaconHandler> beaconMonitor;
    public final SettingsStore settings;
    /**
     * Cast to BeaconMatcher in the match run; its fields supply the state stores, query store,
     * performance tracer and common matcher used there.
     */
    public final BackgroundMarker matchingService;
    /**
     * If null, onBeaconTriggers skips the location request and the entire match run and only logs
     * and releases the context.
     */
    public final LocationRequester locationProvider;
    public final Context context;
    /**
     * Creates the per-run context option and is told to retain and release it around work that
     * logs under that context.
     */
    public final IntentContext tracker;
    /**
     * Cast to ContextualPageService so the cached beacon page can be dropped whenever a new
     * location fix arrives.
     */
    public final ContextualPageTarget stateTracker;

    public BeaconMatchService(Option<BeaconHandler> beaconMonitor,
            SettingsStore settings,
            BackgroundMarker matchingService,
            LocationRequester locationProvider,
            Context context,
            IntentContext tracker,
            ContextualPageTarget stateTracker) {

        this.beaconMonitor = beaconMonitor;
        this.settings = settings;
        this.matchingService = matchingService;
        this.locationProvider = locationProvider;
        this.context = context;
        this.tracker = tracker;
        this.stateTracker = stateTracker;
    }

    @Override
    public void onStart(final IntentCallback callback) {
        // Start, stop and onClearData all stop monitoring. Only onEnter and onEnable start it again.
        stopMonitoring(callback);
    }

    @Override
    public void onStop(final IntentCallback callback) {
        stopMonitoring(callback);
    }

    /**
     * Exit events leave beacon monitoring as it is.
     */
    @Override
    public void onExit(final IntentCallback callback, final Option<Trigger> trigger) {
    }

    /**
     * Stops the monitor with the caller's callback; does nothing when no monitor was supplied.
     */
    public final void stopMonitoring(final IntentCallback callback) {
        if (beaconMonitor.isEmpty()) {
            return;
        }

        SdkLog.log(context, None.getInstance(), "BeaconService", "stopping beacons monitoring");
        beaconMonitor.get().stop(callback);
    }

    @Override
    public void onClearData(final IntentCallback callback, final Option<Trigger> trigger) {
        stopMonitoring(callback);
    }

    @Override
    public void onRequest(final IntentCallback callback, final Option<Trigger> trigger, final CompletionCallback completionCallback) {
    }

    /**
     * Both preference flags default to true when unset, so monitoring starts unless a flag was
     * stored as false.
     */
    public final void startMonitoring(final IntentCallback callback, final Option<Trigger> trigger) {
        if (beaconMonitor.isEmpty()) {
            return;
        }

        final boolean serviceEnabled = ((PreferenceStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE);

        if (!serviceEnabled) {
            SdkLog.log(context, None.getInstance(), "BeaconService", "Not performing beacon monitoring. " +
                    "Because Plot is disabled.");
            return;
        }

        final boolean backgroundLocationEnabled = ((PreferenceStore) settings).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(Boolean.TRUE);
        if (!backgroundLocationEnabled) {
            SdkLog.log(context, trigger, "BeaconService", "Not performing beacon monitoring. " +
                    "Background location is not enabled.");
            return;
        }

        // Stored UUID strings may be with or without dashes; each one is normalised below before
        // parsing.
        Set<String> beaconsToMonitor = ((PreferenceStore) settings).getMonitoredBeaconUuids();

        // An empty configured set stops the monitor rather than starting it, so clearing the
        // beacon list turns monitoring off.
        if (beaconsToMonitor.isEmpty()) {
            SdkLog.log(context, trigger, "BeaconService", "stop monitoring beacons");
            stopMonitoring(callback);
        } else {
            SdkLog.log(context, trigger, "BeaconService", "monitoring beacon UUIDs: %s", beaconsToMonitor);

            // Because the set is built from parsed UUIDs, the dashed and undashed spellings of one
            // UUID collapse into a single entry.
            Set<UUID> beaconUuids = new HashSet<>(beaconsToMonitor.size());
            for (String e : beaconsToMonitor) {
                // rebuild the dashed 8-4-4-4-12 form from the plain hex digits
                String hex = e.replace("-", "");
                // After dash removal a valid entry has exactly 8+4+4+4+12 = 32 digits; any other
                // length throws, and non-hex digits make UUID.fromString throw, so monitoring
                // starts for none of the UUIDs.
                if (hex.length() != 32) {
                    throw new IllegalArgumentException("Length must be 32");
                }
                beaconUuids.add(UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32)));
            }

            beaconMonitor.get().startMonitoring(beaconUuids, callback, trigger);
        }
    }

    @Override
    public void onEnable(final IntentCallback callback, final Option<Trigger> trigger) {
        startMonitoring(callback, trigger);
    }

    @Override
    public void onEnter(IntentCallback callback, Option<Trigger> trigger) {
        // Retain and release bracket startMonitoring so the trigger's context is held while
        // monitoring starts and logs under it.
        tracker.retainContext(trigger);

        startMonitoring(callback, trigger);

        tracker.releaseContext(trigger);
    }

    /**
     * Called with the beacon conditions entered and exited in one batch. Returns early when the
     * service flag is false; otherwise the work runs in the location callback below.
     */
    public void onBeaconTriggers(final Collection<Condition> entered,
            final Collection<Condition> exited,
            final IntentCallback callback) {

        final boolean serviceEnabled = ((PreferenceStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE);

        if (!serviceEnabled) {
            SdkLog.log(context, None.getInstance(), "BeaconService", "There was an external trigger but Plot is disabled.");
            return;
        }

        // A new beacon-sourced context, used as the log context for every message of this run.
        final Option matchOption = tracker.createContext(TriggerSource.TRIGGER_BEACON, "", BeaconMatchService.class);

        SdkLog.log(context, matchOption, "BeaconService", "New beacon triggers. Entered: %s, Exited %s", entered.toString(), exited.toString());

        if (locationProvider != null) {
            // The hold and the retain taken here are released at the end of onResult, so they span
            // the asynchronous location request.
            callback.acquire("BeaconService");
            tracker.retainContext(matchOption);

            locationProvider.requestLocation(new LocationRequestCallback() {
                @Override
                public void onResult(Option<LocationFix> location) {
                    // Matching runs whether or not a fix arrived; only the cached page removal and
                    // the location broadcast need the fix.
                    if (location.isDefined()) {
                        ((ContextualPageService) stateTracker).removeCachedPage(RegionType.BEACON);

                        SdkLog.log(context, matchOption, "BeaconService", "Received location for beacon matching: %s", location.get().toString());

                        RefreshBroadcaster.broadcastNewLocation(location, context, callback);
                    } else {
                        SdkLog.log(context, matchOption, "BeaconService", "Location is not available");
                    }

                    SdkLog.log(context, matchOption, "BeaconService", "Checking beacon matches");

                    BeaconMatcher matcher = (BeaconMatcher) matchingService;
                    if (SdkLog.debugEnabled) {
                        SdkLog.log(matcher.context, matchOption, "BeaconMatching",
                                "Found %d beacons entered, %d exited", Integer.valueOf(entered.size()),
                                Integer.valueOf(exited.size()));
                    }
                    // The trace is started only when tracing is enabled, and any exception from
                    // tracing is swallowed so it cannot stop the match run.
                    PerformanceTracer startTracer = matcher.geofenceStore;
                    try {
                        if (startTracer.enabled) {
                            (startTracer.trace = FirebasePerformance.getInstance().newTrace("beacon_match_run_trace")).start();
                        }
                    } catch (Exception ex) {
                    }
                    MatchRunState runState = (MatchRunState) matcher.logger;
                    // The previous beacon match run is cleared before a new one is computed.
                    runState.clearLatestMatchRun(RegionType.BEACON);
                    Set<String> insideRegions = ((BeaconStateStore) matcher.store).getInsideRegions(RegionType.BEACON);
                    BeaconStateStore stateStore = (BeaconStateStore) matcher.store;
                    // Active regions are taken at the state store's clock time. The union built
                    // below decides the query form: with no keys, only the first sub-select runs,
                    // without the UNION ALL part.
                    Set<String> activeRegions = stateStore.getActiveRegions(stateStore.clock.currentTime(), RegionType.BEACON);
                    HashSet<String> regionKeys = new HashSet<>();
                    regionKeys.addAll(insideRegions);
                    regionKeys.addAll(activeRegions);
                    SdkLog.log(matcher.context, matchOption, "BeaconMatching",
                            "Checking for beacon matches.");
                    // Taken before the cache check, so the recorded duration covers either the
                    // cache reuse or the query, plus marking and broadcast.
                    long startTime = System.currentTimeMillis();
                    MatchQueryStore queryStore = matcher.settings;
                    CommonMatchingService commonMatcher = (CommonMatchingService) matcher.timer;
                    // This hold is released in both branches below, right after the nearest
                    // notifications are broadcast.
                    callback.acquire("CommonMatchingService");
                    MatchCache cache = queryStore.lastMatchCache;
                    boolean sameTriggers;
                    // The cached result is reused only while fresh, when no triggers were exited,
                    // and while the entered triggers equal the cached ones element by element in
                    // iteration order.
                    if (cache.isFresh() && exited.isEmpty()) {
                        if (entered instanceof Collection) {
                            Object[] enteredArray = entered.toArray();
                            Object cachedTriggers = cache.triggers;
                            // Example: entered [A, B] against cached [A, B] reuses the result,
                            // while a null cached trigger list never equals an array, so the
                            // comparison fails.
                            sameTriggers = Objects.deepEquals(enteredArray, cachedTriggers != null ? ((Collection) cachedTriggers).toArray() : null);
                        } else {
                            sameTriggers = Objects.deepEquals(entered, cache.triggers);
                        }
                    } else {
                        sameTriggers = false;
                    }
                    MatchResult result;
                    // On a cache hit no query runs; tracked matches are marked again and the
                    // cached matches are broadcast again.
                    if (sameTriggers) {
                        result = queryStore.lastMatchCache.result;
                        List<MatchRecord> tracked = result.trackedMatches;
                        List<GeofenceEvent> matched = result.matches;
                        NotificationMatchStore recorder = (NotificationMatchStore) commonMatcher.matchDao;
                        for (MatchRecord record : tracked) {
                            // Only keys the store still tracks are marked as matched, with no
                            // third argument.
                            if (recorder.isTracked(record.key)) {
                                recorder.markMatched(record.key, record.details.value, null);
                            }
                        }
                        RefreshBroadcaster.broadcastNearestNotifications(matched, commonMatcher.context, callback);
                        callback.release("CommonMatchingService");
                    } else {
                        // The debug preference defaults to false and is only passed on to
                        // runQuery.
                        boolean debugEnabled = ((PreferenceStore) commonMatcher.settings).getBooleanSetting("PLOT_DEBUG_ENABLED").getOrElse(Boolean.FALSE);
                        // One timestamp string fills both the campaign start and end placeholders,
                        // so both checks use the same instant.
                        String now = String.valueOf(queryStore.clock.now());
                        Collection<Condition> triggers;
                        // The combined set drops a condition that appears in both lists; with no
                        // conditions at all, a shared empty set is used.
                        if (entered.isEmpty() && exited.isEmpty()) {
                            triggers = Collections.emptySet();
                        } else {
                            int capacity = entered.size() + exited.size();
                            triggers = new HashSet<>(capacity);
                            triggers.addAll(entered);
                            triggers.addAll(exited);
                        }
                        // In the first sub-select, the four arguments fill in the offered flag
                        // "1", the current time for the campaign start and end checks, and no row
                        // limit (-1): LIMIT would count joined segmentation rows; runQuery keeps
                        // the first 200 regions.
                        result = queryStore.runQuery(queryStore.buildQuery(regionKeys.isEmpty()
                                ? "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, 1 is_inside, 0 distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM notification n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) "
                                : "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, 1 is_inside, 0 distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM notification n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s",
                                RegionType.BEACON, regionKeys, triggers), new String[]{String.valueOf(1), now, now, "-1"}, 200,
                                debugEnabled);
                        MatchCache updatedCache = queryStore.lastMatchCache;
                        // Every full query overwrites the cache with the current time, the entered
                        // triggers (none when triggers were exited) and the result.
                        updatedCache.timestamp = System.currentTimeMillis();
                        // A null here also makes the next run's comparison fail, so a run that had
                        // exits is followed by a fresh query.
                        updatedCache.triggers = exited.isEmpty() ? entered : null;
                        updatedCache.result = result;
                        // Same marking and broadcast as in the cache-hit branch, now applied to
                        // the fresh result.
                        List<MatchRecord> tracked = result.trackedMatches;
                        List<GeofenceEvent> matched = result.matches;
                        NotificationMatchStore recorder = (NotificationMatchStore) commonMatcher.matchDao;
                        for (MatchRecord record : tracked) {
                            if (recorder.isTracked(record.key)) {
                                recorder.markMatched(record.key, record.details.value, null);
                            }
                        }
                        RefreshBroadcaster.broadcastNearestNotifications(matched, commonMatcher.context, callback);
                        callback.release("CommonMatchingService");
                    }
                    Collection candidates = result.matches;
                    PerformanceTracer queryTracer = matcher.geofenceStore;
                    // Recorded under the query metric, although the interval also includes the
                    // cache check, marking and broadcasts.
                    long queryDuration = System.currentTimeMillis() - startTime;
                    try {
                        if (queryTracer.enabled) {
                            queryTracer.trace.putMetric("find_nearest_query_ms", queryDuration);
                        }
                    } catch (Exception ex) {
                    }
                    // toOffer collects notifications to offer now; enteredMatches gives the keys
                    // stored as triggered; pendingMatches goes to the dwelling update;
                    // exitCandidates feeds the exit check below.
                    HashSet toOffer = new HashSet<>();
                    HashSet<GeofenceEvent> enteredMatches = new HashSet<>();
                    HashSet<GeofenceEvent> pendingMatches = new HashSet<>();
                    HashSet exitCandidates = new HashSet<>();
                    for (GeofenceEvent notification : (Collection<GeofenceEvent>) candidates) {
                        boolean isEntered = matcher.matches(notification, entered, TriggerType.ENTER);
                        evaluate: {
                            if (isEntered) {
                                // Notifications with a contextual page go to the page service and
                                // skip classification, but their transition is still recorded
                                // below.
                                if (notification.hasContextualPage) {
                                    ((ContextualPageService) matcher.messageQueue).triggerContextualPage(notification, matchOption);
                                } else {
                                    GeofenceUtils.classify(notification, toOffer, enteredMatches, pendingMatches);
                                }
                            } else if (matcher.matches(notification, exited, TriggerType.EXIT)) {
                                if (notification.triggerOnExit) {
                                    String key = notification.getRegionKey();
                                    if (insideRegions.contains(key)) {
                                        exitCandidates.add(notification);
                                        // Leaves the labelled block once the notification has been
                                        // added.
                                        break evaluate;
                                    }
                                }
                                if (!notification.triggerOnExit) {
                                    String key = notification.getRegionKey();
                                    if (activeRegions.contains(key)) {
                                        exitCandidates.add(notification);
                                    }
                                }
                            } else {
                                String key = notification.getRegionKey();
                                if (!insideRegions.contains(key)) {
                                    String otherKey = notification.getRegionKey();
                                    if (activeRegions.contains(otherKey)) {
                                        exitCandidates.add(notification);
                                    }
                                } else {
                                    exitCandidates.add(notification);
                                }
                            }
                        }
                        MatchRunState evaluationState = (MatchRunState) matcher.logger;
                        boolean notTriggerOnExit = !notification.triggerOnExit;
                        // The transition is recorded for every candidate, with the entered flag
                        // and the inverted trigger-on-exit flag.
                        evaluationState.handleGeofenceTransition(notification, isEntered, notTriggerOnExit, true, null, RegionType.BEACON);
                    }
                    BeaconStore beaconStore = matcher.store;
                    Set previouslyTriggered = ((BeaconStateStore) beaconStore).getTriggeredRegions(RegionType.BEACON);
                    // Example: previously triggered {r1, r2} with an entered match in r2 leaves
                    // remaining {r1} and triggeredKeys {r2}, so a trigger-on-exit candidate in r1
                    // is offered.
                    HashSet remaining = new HashSet<>(previouslyTriggered);
                    // These keys replace the stored triggered set as a whole, so regions without
                    // an entered match this run drop out of it.
                    HashSet<String> triggeredKeys = new HashSet<>();
                    for (GeofenceEvent notification : enteredMatches) {
                        remaining.remove(notification.getRegionKey());
                        triggeredKeys.add(notification.getRegionKey());
                    }
                    ArrayList exitNotifications = new ArrayList<>();
                    // Pairs each no-longer-entered key with every exit candidate; only
                    // trigger-on-exit notifications for that key are kept.
                    for (String key : (HashSet<String>) remaining) {
                        for (GeofenceEvent notification : (HashSet<GeofenceEvent>) exitCandidates) {
                            if (notification.getRegionKey().equals(key) && notification.triggerOnExit) {
                                exitNotifications.add(notification);
                            }
                        }
                    }
                    ((BeaconStateStore) matcher.store).setTriggeredRegions(triggeredKeys, RegionType.BEACON);
                    toOffer.addAll(exitNotifications);
                    // Dwelling notifications returned by the common matcher join the offers.
                    toOffer.addAll(((CommonMatchingService) matcher.timer).updateDwellingNotifications(pendingMatches, RegionType.BEACON));
                    // Offers whose regions the store reports as already triggered are removed
                    // before anything is offered.
                    toOffer.removeAll(((BeaconStateStore) matcher.store).filterAlreadyTriggered(toOffer, RegionType.BEACON));
                    // With offers left, handleMatches takes over; only the empty branch calls
                    // finishMatchRun here.
                    if (!toOffer.isEmpty()) {
                        List<GeofenceEvent> offers = GeofenceUtils.filterOffers(toOffer);
                        if (SdkLog.debugEnabled) {
                            SdkLog.log(matcher.context, matchOption, "BeaconMatching",
                                    "Offering %s beacon notifications", Integer.valueOf(offers.size()));
                        }
                        PerformanceTracer offerTracer = matcher.geofenceStore;
                        int size = offers.size();
                        try {
                            if (offerTracer.enabled) {
                                offerTracer.trace.putMetric("notifications_offered_per_matchrun", size);
                            }
                        } catch (Exception ex) {
                        }
                        ((CommonMatchingService) matcher.timer).handleMatches(offers, callback, matchOption);
                    } else {
                        PerformanceTracer offerTracer = matcher.geofenceStore;
                        try {
                            if (offerTracer.enabled) {
                                // A zero offer count is still recorded, so every traced run
                                // carries this metric.
                                offerTracer.trace.putMetric("notifications_offered_per_matchrun", 0);
                            }
                        } catch (Exception ex) {
                        }
                        MatchRunState finishState = (MatchRunState) matcher.logger;
                        finishState.finishMatchRun(RegionType.BEACON);
                    }
                    // The trace stops after offers are handed over, so it covers the whole run
                    // inside the callback.
                    PerformanceTracer stopTracer = matcher.geofenceStore;
                    try {
                        if (stopTracer.enabled) {
                            stopTracer.trace.stop();
                        }
                    } catch (Exception ex) {
                    }

                    // Balances the hold and retain taken before requestLocation.
                    callback.release("BeaconService");
                    tracker.releaseContext(matchOption);
                }
            }, matchOption);
        }
        // Runs as soon as requestLocation returns, and also on the path where locationProvider is
        // null.
        tracker.releaseContext(matchOption);
    }
}
