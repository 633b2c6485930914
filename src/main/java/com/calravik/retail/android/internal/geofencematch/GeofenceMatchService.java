/*
 * Drives geofence match runs for the location SDK. The entry points onExit, onEnter, onTransition,
 * onRequest, onGeofenceTriggered, onPushUpdate and onSignificantLocationChange each set a metrics
 * trigger mode and call scheduleMatchRun. scheduleMatchRun uses matchInProgress to drop
 * overlapping runs and may delay the run onto the database executor. doMatchRun checks the
 * settings and the minimum interval, then requests a location that is recorded, handed to
 * performDataUpdate and broadcast. matchGeofences compares a fix with stored geofences, offers
 * enter, exit and dwell notifications, rewrites the inside set and delivers the fences to monitor.
 * onClearData wipes stored account data, and handleIntent answers status queries from
 * failureStatus.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.background.DataUpdater;
import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.background.ContextualPageService;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.PageDependencies;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.NotificationsLoader.LoadedListener;
import com.calravik.retail.android.internal.background.MatchRunState;
import com.calravik.retail.android.internal.background.CallbackWrapper;
import com.calravik.retail.android.internal.background.NotificationUpdate;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.RefreshBroadcaster;
import com.calravik.retail.android.internal.background.ServiceHook;
import com.calravik.retail.android.internal.background.StaleEventCheck;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.background.UpdateCallback;
import com.calravik.retail.android.internal.background.UpdateStatus;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.dao.GeofenceStateStore;
import com.calravik.retail.android.internal.dao.LocationHistoryStore;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.ActivityListener;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationEvent;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.location.LocationSink;
import com.calravik.retail.android.internal.location.LocationToken;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerHandler;
import com.calravik.retail.android.internal.location.TriggerListener;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.monitoring.EmptyMatchResult;
import com.calravik.retail.android.internal.monitoring.MetricsTracker;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.NotificationIntentFactory;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;
import com.calravik.retail.android.internal.listener.EventListener;
import com.calravik.retail.android.internal.storage.CooldownDao;
import com.calravik.retail.android.internal.storage.GeofenceDao;
import com.calravik.retail.android.internal.storage.LocationHistoryDao;
import com.calravik.retail.android.internal.storage.NotificationOpenedDao;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.RegionDao;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.support.GeofenceUtils;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches the current location against nearby geofences, offers notifications
 * for matching geofences and updates the set of monitored geofences.
 */
public class GeofenceMatchService implements EventListener, TriggerListener, LocationToken, LocationEvent, LocationSink, ActivityListener, IntentHandler {
    /**
     * scheduleMatchRun sets this to true and only finishMatchRun clears it. While it is true,
     * every further scheduleMatchRun call returns at once, so each path that starts a run must end
     * in finishMatchRun.
     */
    public boolean matchInProgress = false;

    /**
     * In this class, status is set only by performDataUpdate when no fix was obtained, and read
     * only by handleIntent.
     */
    public final UpdateStatus failureStatus = new UpdateStatus();
    public BeaconMatchService beaconService;
    public final GeofenceMatcher matchDependencies;
    public final LocationDelivery resultDispatcher;
    public final LocationRequester locationFetcher;
    public final TriggerController scheduler;
    public final GeofenceStateStore geofenceStore;
    public final PageDependencies dwellStore;
    public final DataUpdater eventSender;
    public final SettingsStore properties;
    public final Clock clock;
    public final EventManager locationUpdater;
    public final LocationHistoryStore locationHistory;
    public final Option<LocationEventHandler> keyListener;
    public final DeviceIdProvider deviceIdProvider;
    public final SignificantLocationTrigger slcRegistrar;
    public final PermissionManager permissionChecker;
    public final Dispatcher executor;
    public final Context context;
    /**
     * Used by doMatchRun as the minimum gap between two runs unless PLOT_EMULATOR_TESTING is set,
     * in which case the gap is 1000.
     */
    public final int minMatchIntervalMs;
    /**
     * Delay passed to enqueueDelayed when scheduleMatchRun is asked to run on the executor.
     */
    public final int matchDelayMs;
    public final MetricsTracker metrics;
    public final ServiceHook statusTracker;
    public final IntentContext operationTracker;
    public final TriggerHandler notifier;
    public final ContextualPageTarget triggerRecorder;
    
    /**
     * Several collaborators are cast to concrete classes throughout, such as PreferenceStore,
     * GeofenceDao and IntentContext. Passing other implementations fails with
     * ClassCastException.
     */
    public GeofenceMatchService(GeofenceMatcher matchDependencies,
            LocationDelivery resultDispatcher,
            LocationRequester locationFetcher,
            TriggerController scheduler,
            GeofenceStateStore geofenceStore,
            PageDependencies dwellStore,
            DataUpdater eventSender,
            SettingsStore properties,
            Clock clock,
            EventManager locationUpdater,
            LocationHistoryStore locationHistory,
            Option<LocationEventHandler> keyListener,
            DeviceIdProvider deviceIdProvider,
            SignificantLocationTrigger slcRegistrar,
            PermissionManager permissionChecker,
            Dispatcher executor,
            Context context,
            int minMatchIntervalMs,
            int matchDelayMs,
            MetricsTracker metrics,
            MatchRunState statusTracker,
            IntentContext operationTracker,
            TriggerHandler notifier,
            ContextualPageTarget triggerRecorder
    ) {
        this.matchDependencies = matchDependencies;
        this.resultDispatcher = resultDispatcher;
        this.locationFetcher = locationFetcher;
        this.scheduler = scheduler;
        this.geofenceStore = geofenceStore;
        this.dwellStore = dwellStore;
        this.eventSender = eventSender;
        this.properties = properties;
        this.clock = clock;
        this.locationUpdater = locationUpdater;
        this.locationHistory = locationHistory;
        this.keyListener = keyListener;
        this.deviceIdProvider = deviceIdProvider;
        this.slcRegistrar = slcRegistrar;
        this.permissionChecker = permissionChecker;
        this.executor = executor;
        this.context = context;
        this.minMatchIntervalMs = minMatchIntervalMs;
        this.matchDelayMs = matchDelayMs;
        this.metrics = metrics;
        this.statusTracker = statusTracker;
        this.operationTracker = operationTracker;
        this.notifier = notifier;
        this.triggerRecorder = triggerRecorder;
    }

    /**
     * Takes one location result and produces the fences to monitor next. With no fix, it marks the
     * failure in MatchRunState and delivers None for both lists. With a fix, it runs two
     * nearest-region queries. The first query, limited to 100, decides which notifications to
     * offer. The second query, limited to PLOT_MAX_GEOFENCES_MONITORED, splits fences into new
     * ones and ones already monitored. deliverResult is reached on both paths with the original
     * location Option.
     */
    public static void matchGeofences(GeofenceMatchService matcher, Option<LocationFix> location, IntentCallback callback, Option<Trigger> trigger) {
        Option<List<GeofenceEvent>> newGeofences;
        Option<List<GeofenceEvent>> activeGeofences;
        if (location.isEmpty()) {
            newGeofences = None.getInstance();
            activeGeofences = None.getInstance();
            // Recorded separately from the location failure, so the status shows whether the
            // missing fix is explained by a missing location permission.
            boolean permissionMissing = !((PermissionChecker) matcher.permissionChecker).hasLocationPermission();
            ((MatchRunState) matcher.statusTracker).setPermissionFailed(permissionMissing);
            ((MatchRunState) matcher.statusTracker).setLocationFailed(true);
        } else {
            // Everything in this branch works on geofence regions only. The same RegionType value
            // is passed to every DAO and state call below.
            RegionType geofenceType = RegionType.GEOFENCE;
            ((ContextualPageService) matcher.triggerRecorder).removeCachedPage(geofenceType);

            ((MatchRunState) matcher.statusTracker).setPermissionFailed(false);
            ((MatchRunState) matcher.statusTracker).setLocationFailed(false);

            LocationFix loc = location.get();
            GeofenceMatcher matchingService = matcher.matchDependencies;
            Logger.log(matchingService.context, trigger, "GeofenceMatching", "Checking for geofence matches.");
            ((MatchRunState) matchingService.settings).clearLatestMatchRun(geofenceType);
            ((MatchRunState) matchingService.settings).recentLocations.push(loc);

            // The monitored and pending IDs are merged into knownFences for the query. Each match
            // is then checked against them, and the result becomes isWithinMatchRange's
            // already-known flag.
            Set<String> monitoredFences = ((GeofenceDao) matchingService.beaconStore).getActiveIds(geofenceType);
            GeofenceDao matchGeofenceDao = (GeofenceDao) matchingService.beaconStore;
            Set<String> pendingFences = matchGeofenceDao.getPendingIds(matchGeofenceDao.dbHelper.getDatabase(), geofenceType);
            
            // Only the first findNearest call is timed. The duration is reported as
            // find_nearest_query_ms when metrics are enabled.
            long startTime = System.currentTimeMillis();
            Set<String> knownFences = new HashSet<>();
            knownFences.addAll(monitoredFences);
            knownFences.addAll(pendingFences);
            
            // Find nearest fences
            CommonMatchingService dispatcher = (CommonMatchingService) matchingService.scheduler;
            // This hold is taken before the callback is wrapped in MatchCallback and passed into
            // findNearest.
            callback.acquire("CommonMatchingService");
            MatchCallback matchCallback = new MatchCallback(dispatcher, callback);
            // The 100 here is in the same argument position as maxRegions in the second query, so
            // it caps the number of matches examined for notifications.
            MatchResult match = ((RegionDao) matchingService.regionStore)
                    .findNearest(loc, 100, true, geofenceType, knownFences, matchCallback);
            
            MetricsTracker matchMetrics = matchingService.dataStore;
            long queryDuration = System.currentTimeMillis() - startTime;
            // Any exception from the metrics trace is swallowed here and at the other metric
            // calls, so metrics failures cannot abort the match run.
            try {
                if (matchMetrics.enabled) {
                    matchMetrics.trace.putMetric("find_nearest_query_ms", queryDuration);
                }
            } catch (Exception e) {
            }

            // GeofenceUtils.classify sorts each non-immediate match into these sets. insideFences
            // later becomes the new inside set, pendingNotifications goes to
            // updateDwellingNotifications, and notifications is offered directly.
            HashSet<GeofenceEvent> notifications = new HashSet<>();
            HashSet<GeofenceEvent> insideFences = new HashSet<>();
            HashSet<GeofenceEvent> pendingNotifications = new HashSet<>();

            // Both the already-known flag and the accuracy check feed isWithinMatchRange, so the
            // same region can match on one run and not on the next as accuracy changes.
            for (GeofenceEvent region : match.matches) {
                boolean wasActive = monitoredFences.contains(region.getKey());
                boolean wasPending = pendingFences.contains(region.getKey());
                boolean accurate = matchingService.isAccurateEnough(loc, region);

                // check if user should be notified
                boolean notify = matchingService.isWithinMatchRange(region, loc, wasActive || wasPending, accurate, trigger);

                // Immediate regions trigger a contextual page at once and never enter the three
                // sets. As a result, they are also skipped by the exit logic, the cooldown filter
                // and the inside set below.
                if (notify) {
                    if (region.immediate) {
                        ((ContextualPageService) matchingService.notifier).triggerContextualPage(region, trigger);
                    } else {
                        GeofenceUtils.classify(region, notifications, insideFences, pendingNotifications);
                    }
                }
                // Passed only to the debug status: any region not flagged triggerOnExit counts as
                // an entry.
                boolean wasEntry = !region.triggerOnExit;
                // update status for debugging
                ((MatchRunState) matchingService.settings).handleGeofenceTransition(region, notify, wasEntry, accurate, loc, geofenceType);
            }
            
            // leftFences is the inside set stored by the previous run minus the fences inside now.
            // For example, previously inside {A,B} and now inside {B,C} gives leftFences {A} and
            // activeFences {B,C}.
            Collection<GeofenceEvent> matchedRegions = match.matches;
            Set<String> previouslyInside = ((GeofenceDao) matchingService.beaconStore).getInsideIds(geofenceType);
            // fences that were inside before and are not inside anymore according to this run
            HashSet<String> leftFences = new HashSet<>(previouslyInside);
            HashSet<String> activeFences = new HashSet<>();
            for (GeofenceEvent insideFence : insideFences) {
                leftFences.remove(insideFence.getKey());
                activeFences.add(insideFence.getKey());
            }

            // A left fence produces an exit notification only if it is an exit fence among this
            // run's matches and is out of range. If it is still in range, when treated as known,
            // it stays in the inside set. A left fence that was not matched, or that does not
            // trigger on exit, silently drops from the inside set.
            ArrayList<GeofenceEvent> exitNotifications = new ArrayList<>();
            for (String leftFence : leftFences) {
                for (GeofenceEvent candidate : matchedRegions) {
                    if (candidate.getKey().equals(leftFence) && candidate.triggerOnExit) {
                        if (matchingService.isWithinMatchRange(candidate, loc, true, matchingService.isAccurateEnough(loc, candidate), trigger)) {
                            activeFences.add(leftFence);
                        } else {
                            exitNotifications.add(candidate);
                        }
                    }
                }
            }

            ((GeofenceDao) matchingService.beaconStore).setInsideIds(activeFences, geofenceType);
            // Exit and dwell-ready notifications are merged before the cooldown filter, so blocked
            // fences are removed from all three kinds alike.
            notifications.addAll(exitNotifications);
            notifications.addAll(dispatcher.updateDwellingNotifications(pendingNotifications, geofenceType));

            // remove fences that are flagged as cooldown
            notifications.removeAll(((GeofenceDao) matchingService.beaconStore).filterBlocked(notifications, geofenceType));
            // filterBlocked returns the blocked subset, which is then removed, so an empty set
            // here means everything was blocked or nothing matched.
            if (!notifications.isEmpty()) {
                // Duplicates are removed before sorting, and offeredCount counts the list actually
                // handed to handleMatches.
                List<GeofenceEvent> earliestFences = GeofenceUtils.toSortedList(GeofenceUtils.filterUnique(notifications));
                int offeredCount = earliestFences.size();
                try {
                    if (matchMetrics.enabled) {
                        matchMetrics.trace.putMetric("notifications_offered_per_matchrun", offeredCount);
                    }
                } catch (Exception e) {
                }
                dispatcher.handleMatches(earliestFences, callback, trigger);
            } else {
                // A run with nothing to offer still reports a zero count. It closes the debug run
                // here because handleMatches is not called on this path.
                try {
                    if (matchMetrics.enabled) {
                        matchMetrics.trace.putMetric("notifications_offered_per_matchrun", 0);
                    }
                } catch (Exception e) {
                }
                ((MatchRunState) matchingService.settings).finishMatchRun(geofenceType);
            }

            // The trace is stopped once per run. The next entry point starts a fresh one through
            // metrics.startTrace.
            try {
                if (matchMetrics.enabled) {
                    matchMetrics.trace.stop();
                }
            } catch (Exception e) {
            }
            
            // The monitoring phase reads monitored and pending IDs again through geofenceStore,
            // after the inside set was rewritten. The union is passed as the known set for the
            // second query.
            Set<String> monitoredGeofences = ((GeofenceDao) matcher.geofenceStore).getActiveIds(geofenceType);
            Set<String> monitored = new HashSet<>();
            monitored.addAll(monitoredGeofences);
            GeofenceDao monitorGeofenceDao = (GeofenceDao) matcher.geofenceStore;
            monitored.addAll(monitorGeofenceDao.getPendingIds(monitorGeofenceDao.dbHelper.getDatabase(), geofenceType));
            
            GeofenceMatcher monitorService = matcher.matchDependencies;
            // Falls back to 100 monitored regions when the preference is not set.
            int maxRegions = ((PreferenceStore) monitorService.matchStore).getInt("PLOT_MAX_GEOFENCES_MONITORED").getOrElse(100);
            // This hold is taken before the callback is wrapped in LoadedListener and passed into
            // the second findNearest.
            callback.acquire("NotificationsLoaded");
            LoadedListener loadedListener = new LoadedListener(monitorService.context, callback);
            MatchResult nearby = ((RegionDao) monitorService.regionStore)
                    .findNearest(loc, maxRegions, false, geofenceType, monitored, loadedListener);
            
            List<GeofenceEvent> newRemoteGeofences = new ArrayList<>();
            List<GeofenceEvent> dwellerGeofences = new ArrayList<>();
            
            // Already-monitored fences are kept unchanged in activeGeofences. Unmonitored exit
            // fences with a radius are added there with an enlarged radius. Everything else,
            // including exit fences without a radius, becomes a new geofence.
            for (GeofenceEvent geo : nearby.matches) {
                if (monitoredGeofences.contains(geo.getKey())) {
                    dwellerGeofences.add(geo);
                    continue;
                }
                if (geo.triggerOnExit && geo.radius.isDefined()) {
                    if (geo.radius.isDefined()) {
                        // exit fences are monitored with a radius enlarged by 10%, at least 50 and at most 250
                        int enlargedRadius = geo.radius.get() + Math.max(50, Math.min(geo.radius.get() / 10, 250));
                        // This copies the exit fence with only the radius replaced, so the
                        // argument order must match the GeofenceEvent constructor; copyState
                        // carries what the loader set after construction. The enlargement
                        // uses integer division: 100 m gives 10, raised to 50, for 150; 1000 m
                        // gives 1100; 5000 m caps at 250, for 5250.
                        dwellerGeofences.add(new GeofenceEvent(
                                geo.id,
                                geo.name,
                                geo.timeSpan,
                                geo.minDistance,
                                geo.maxDistance,
                                geo.message,
                                geo.actions,
                                geo.handlerType,
                                geo.data,
                                new Some<>(enlargedRadius),
                                geo.triggerOnExit,
                                geo.priority,
                                geo.conditions,
                                geo.silent,
                                geo.repeatable,
                                geo.enabled,
                                geo.immediate,
                                geo.tags,
                                geo.segments,
                                geo.version,
                                geo.campaignId,
                                geo.cooldown,
                                geo.properties,
                                geo.extras,
                                geo.testMode
                        ).copyState(geo));
                        continue;
                    }
                    dwellerGeofences.add(geo);
                    continue;
                }
                // Only fences that are neither monitored nor exit fences with a radius reach this
                // list.
                newRemoteGeofences.add(geo);
            }

            // The earliest dwelling expiry decides when the next wake-up is scheduled. expires is
            // multiplied by 1000 to compare it with Date milliseconds.
            PageDependencies dwellingScheduler = matcher.dwellStore;
            Option<Long> minSegTimeout;
            // read notification_dwelling and find the first dwelling expiry
            try (Cursor cursor = ((GeofenceDao) dwellingScheduler.preferences).dbHelper.getDatabase()
                    .query("notification_dwelling", new String[] {"MIN(expires)"}, null, null, null, null, null)) {
                // An aggregate query without GROUP BY returns one row even on an empty table, so
                // this branch is normally taken.
                if (cursor.moveToFirst()) {
                    Long expiresMillis = cursor.getLong(0) * 1000L;
                    minSegTimeout = new Some<>(expiresMillis);
                } else {
                    minSegTimeout = None.getInstance();
                }
            }

            // An expiry already in the past gives timeSec of zero or less, and nothing is
            // scheduled.
            if (!minSegTimeout.isEmpty()) {
                long currTime = new Date().getTime();
                // Rounds the remaining time up to whole seconds, so a partial second still waits.
                // For example, an expiry 90,500 ms ahead gives 90.5, which ceil turns into 91.
                long timeSec = (long) Math.ceil((minSegTimeout.get() - currTime) / 1000.0F);

                if (timeSec > 0L) {
                    // The delay is passed in seconds, not milliseconds.
                    dwellingScheduler.locationClient.scheduleDelay(timeSec);
                }
            }

            // newGeofences holds fences not yet monitored, and activeGeofences holds monitored
            // ones plus enlarged exit fences.
            newGeofences = new Some<>(newRemoteGeofences);
            activeGeofences = new Some<>(dwellerGeofences);
            // Segments are handled from the wider monitoring query, not from the 100-match
            // notification query.
            matcher.notifier.handleSegments(nearby, callback, trigger);
        }

        // With no fix, both lists are None, so the receiver gets the failed location alongside
        // empty results.
        matcher.resultDispatcher.deliverResult(location, newGeofences, activeGeofences, callback);
    }

    /**
     * Stops the scheduler before registering the distance trigger. onStop does the reverse and
     * restarts it.
     */
    @Override
    public void onEnable(IntentCallback callback, Option<Trigger> trigger) {
        scheduler.stop();
        registerDistanceTrigger(callback, trigger);
    }

    /**
     * Unlike onEnter, this passes true as the sync flag, which reaches NotificationUpdate through
     * performDataUpdate. The minimum-interval check still applies. The outer retain and release
     * cover only the synchronous part, since the asynchronous steps retain the context themselves.
     */
    @Override
    public void onExit(IntentCallback callback, Option<Trigger> trigger) {
        metrics.startTrace();
        metrics.setTriggerMode(MetricsTracker.TriggerMode.JOB);
        operationTracker.retainContext(trigger);
        scheduleMatchRun(false, false, true, TriggerSource.TRIGGER_JOB, callback, CompletionCallback.noOp, trigger);
        operationTracker.releaseContext(trigger);
    }

    /**
     * First tries to flush stored events through the DataUpdater, subject to its throttle.
     * ClearAccountCallback is wrapped into the listener that receives the outcome. The method then
     * wipes events, device and app identity keys in two preference stores, opened notifications,
     * shown notifications, cooldown groups and properties. Finally it marks an update as required.
     */
    @Override
    public void onClearData(IntentCallback callback, Option<Trigger> trigger) {
        ClearAccountCallback clearCallback = new ClearAccountCallback(this, callback);
        DataUpdater notificationService = eventSender;
        callback.acquire("BasicNotificationService_clearAccount");
        TriggerSource action = TriggerSource.TRIGGER_ACTION;
        CallbackWrapper clearListener = new CallbackWrapper(notificationService, clearCallback, callback);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean sendAllowed;
        // The throttle test and the timestamp write happen under one lock, so concurrent callers
        // cannot both pass. -1 means never sent. With last 10,000, throttle 5,000 and now 15,000,
        // the >= test blocks the call, while at 15,001 it is allowed.
        synchronized (notificationService.lock) {
            sendAllowed = !(notificationService.lastUpdateMillis != -1L
                    && notificationService.lastUpdateMillis + notificationService.throttleMillis >= elapsedRealtime);
            if (sendAllowed) {
                notificationService.lastUpdateMillis = elapsedRealtime;
            }
        }
        // Only an allowed send moves lastUpdateMillis, so a throttled call does not push the next
        // allowed time further out.
        if (sendAllowed) {
            UpdateCallback updateCallback = new UpdateCallback(notificationService, clearListener);
            Set<Event> events = notificationService.eventLogger.loadEvents();
            // With no stored events, nothing is sent and the update callback gets success
            // directly.
            if (events.isEmpty()) {
                updateCallback.onResult(true, trigger);
            } else {
                DataUpdater.sendEvents(notificationService, events, null, null, null, action, updateCallback, trigger);
            }
        } else {
            // When throttled, the listener is told the send did not happen.
            clearListener.onResult(false, trigger);
        }
        // The where clause "1" matches every row, so the whole events table is emptied here
        // whichever branch ran above.
        notificationService.eventLogger.eventStore.dbHelper.getDatabase().delete("events", "1", null);

        PreferenceStore devicePreferences = (PreferenceStore) deviceIdProvider.storage;
        devicePreferences.remove("PLOT_DEVICE_ID");
        devicePreferences.remove("PLOT_APP_NAME");
        devicePreferences.remove("PLOT_APP_VERSION");

        CommonMatchingService dispatcher = (CommonMatchingService) matchDependencies.scheduler;
        SQLiteDatabase openedDatabase = ((NotificationOpenedDao) dispatcher.openedDao).dbHelper.getDatabase();
        // A failed delete is swallowed here and below, so clearing continues through the remaining
        // stores.
        try {
            openedDatabase.delete("notifications_opened", null, null);
        } catch (Exception e) {
        }
        ((NotificationIntentFactory) dispatcher.notificationFactory).notificationManager.cancelAll();
        SQLiteDatabase cooldownDatabase = ((CooldownDao) dispatcher.cooldownDao).dbHelper.getDatabase();
        try {
            cooldownDatabase.delete("cooldown_group", null, null);
        } catch (Exception e) {
        }
        // The same identity keys are removed from the dispatcher's preference store as from the
        // device id store above.
        PreferenceStore dispatcherPreferences = (PreferenceStore) dispatcher.settings;
        dispatcherPreferences.remove("PLOT_DEVICE_ID");
        dispatcherPreferences.remove("PLOT_APP_NAME");
        dispatcherPreferences.remove("PLOT_APP_VERSION");

        // setUpdateRequired and the zero failure count are written after the properties table
        // delete, so that delete does not clear them.
        resultDispatcher.deliverEvent(callback);
        ((PreferenceStore) properties).remove("PLOT_LOCATION_TIMESTAMP");
        ((PreferenceStore) properties).remove("PLOT_LAST_MATCH_TIMESTAMP");
        ((PreferenceStore) properties).dbHelper.getDatabase().delete("properties", null, null);
        ((PreferenceStore) properties).remove("PLOT_NOTIFICATIONS_TIMESTAMP");
        ((PreferenceStore) properties).remove("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
        ((PreferenceStore) properties).setUpdateRequired(true);
        ((PreferenceStore) properties).putInt("PLOT_NOTIFICATION_FAILURE_COUNT", 0);
    }

    /**
     * Same flow as onEnter but with the SLC metrics mode and TRIGGER_TRANSITION as the source.
     */
    public void onTransition(IntentCallback callback, Option<Trigger> trigger) {
        operationTracker.retainContext(trigger);
        metrics.startTrace();
        metrics.setTriggerMode(MetricsTracker.TriggerMode.SLC);
        scheduleMatchRun(false, false, false, TriggerSource.TRIGGER_TRANSITION, callback, CompletionCallback.noOp, trigger);
        operationTracker.releaseContext(trigger);
    }

    /**
     * The distance defaults to 100000 when unset, and registration is skipped only when background
     * location is explicitly turned off.
     */
    public final void registerDistanceTrigger(IntentCallback callback, Option<Trigger> trigger) {
        int trigDistMeters = ((PreferenceStore) properties).getInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").getOrElse(100000);
        // A missing setting counts as enabled, which matches the default used by doMatchRun.
        if (((PreferenceStore) properties).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(Boolean.TRUE)) {
            slcRegistrar.onTrigger(trigDistMeters, callback);
        } else {
            Logger.log(context, trigger, "GeofenceMatchService", "Not registering slc. Background location is not enabled.");
        }
    }

    /**
     * Only delivers the event. Unlike onStop, it does not restart the scheduler or the
     * significant-location registration.
     */
    @Override
    public void onStart(IntentCallback callback) {
        resultDispatcher.deliverEvent(callback);
    }

    /**
     * Appends a fix to the location history table, trimmed to its limit.
     * locationUpdater.recordLocation runs on both paths, so it also receives empty locations.
     */
    public static void recordLocation(GeofenceMatchService matcher, Option<LocationFix> location, Option<Trigger> trigger) {
        if (location.isEmpty()) {
            Logger.log(matcher.context, trigger, "GeofenceMatchService", "Failed to obtain your current location. To "
                    + "make sure that it is possible to receive a "
                    + "location enable WIFI, enable location services and "
                    + "ensure an internet connection is available.");
        } else {
            // Coordinates are written to the log only when debug logging is on.
            LocationFix loc = location.get();
            if (SdkLog.debugEnabled) {
                Logger.log(matcher.context, trigger, "GeofenceMatchService", "Got location: %.4f,%.4f (%.1f)",
                        Double.valueOf(loc.latitude), Double.valueOf(loc.longitude), Float.valueOf(loc.accuracy));
            }
            LocationHistoryDao historyDao = (LocationHistoryDao) matcher.locationHistory;
            SQLiteDatabase database = historyDao.dbHelper.getDatabase();
            try {
                long entryCount = DatabaseUtils.queryNumEntries(database, "locationhistory");
                // The effective limit is the larger of the two values, so historyLimit cannot go
                // below minimumHistoryLimit.
                long historyLimit = Math.max(historyDao.historyLimit, historyDao.minimumHistoryLimit);
                // drop the oldest entries so that the new one fits within the limit
                if (entryCount >= historyLimit) {
                    // Deletes enough of the lowest rowids to leave room for one new row. With 500
                    // rows and a limit of 500, it removes 1 row; with 510 rows it removes 11;
                    // either way the table ends at 500 after the insert.
                    database.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT "
                            + (entryCount - historyLimit + 1L) + ")");
                }
                // Any failure in counting, trimming or inserting is swallowed, so locationUpdater
                // below is still called.
                ContentValues values = new ContentValues();
                values.put("timestamp", Long.valueOf(new Date().getTime()));
                values.put("latitude", Double.valueOf(loc.latitude));
                values.put("longitude", Double.valueOf(loc.longitude));
                values.put("accuracy", Float.valueOf(loc.accuracy));
                database.insert("locationhistory", null, values);
            } catch (Exception e) {
            }
        }
        // Uses a fresh Date, not the fix's own time.
        matcher.locationUpdater.recordLocation(new Date(), location, trigger);
    }

    /**
     * Delivers the event, restarts the scheduler and significant-location registration, then hands
     * handleSegments an empty result with no trigger.
     */
    @Override
    public void onStop(IntentCallback callback) {
        resultDispatcher.deliverEvent(callback);
        scheduler.start();
        slcRegistrar.onStart(callback);
        notifier.handleSegments(EmptyMatchResult.INSTANCE, callback, None.getInstance());
    }

    /**
     * A forced run: true for the first argument skips the minimum-interval check, and true for the
     * second delays the run onto the executor by matchDelayMs. Only this entry point forwards a
     * real completion callback.
     */
    @Override
    public void onRequest(IntentCallback callback, Option<Trigger> trigger, CompletionCallback completionCallback) {
        metrics.startTrace();
        metrics.setTriggerMode(MetricsTracker.TriggerMode.FORCED);
        scheduler.stop();
        scheduleMatchRun(true, true, false, TriggerSource.TRIGGER_ACTION, callback, completionCallback, trigger);
    }

    /**
     * Unlike onExit, this passes false as the sync flag to the data update.
     */
    @Override
    public void onEnter(IntentCallback callback, Option<Trigger> trigger) {
        metrics.startTrace();
        metrics.setTriggerMode(MetricsTracker.TriggerMode.JOB);
        operationTracker.retainContext(trigger);
        scheduleMatchRun(false, false, false, TriggerSource.TRIGGER_JOB, callback, CompletionCallback.noOp, trigger);
        operationTracker.releaseContext(trigger);
    }

    /**
     * This is the only place matchInProgress is cleared. The match timestamp is written only when
     * update is true, and the completion callback runs either way.
     */
    public final void finishMatchRun(Boolean update, CompletionCallback complete, IntentCallback callback) {
        if (update) {
            ((PreferenceStore) properties).putLong("PLOT_LAST_MATCH_TIMESTAMP", new Date().getTime());
        }
        matchInProgress = false;
        
        complete.onComplete(callback);
    }

    /**
     * Forwards the stored public key to the key listener only when both are present. It then takes
     * a hold and retains the context before asking the DataUpdater for work that runs only if it
     * is due. Both callbacks receive the matcher, location, callback and completion.
     */
    public static void performDataUpdate(GeofenceMatchService matcher, Option<LocationFix> location, boolean sync, TriggerSource action, IntentCallback callback, CompletionCallback complete, Option<Trigger> trigger) {
        // keyListener is an Option fixed at construction, so this step runs on every update or
        // never.
        if (!matcher.keyListener.isEmpty()) {
            Option<String> apiKey = ((PreferenceStore) matcher.properties).getString("PLOT_PUBLIC_KEY");
            if (!apiKey.isEmpty()) {
                matcher.keyListener.get().handleMessage(apiKey.get());
            }
        }

        // The tag is unique to this method, which keeps its holds apart from the doMatchRun ones.
        callback.acquire("GeofenceMatchService_performDataUpdate");
        matcher.operationTracker.retainContext(trigger);
        // Without a fix, only stored events are sent if needed, and the failure is recorded for
        // get_status replies.
        if (location.isEmpty()) {
            matcher.failureStatus.status = "LOCATION_UPDATE_FAILED";
            GeofenceMatchCallback matchCallback = new GeofenceMatchCallback(matcher, location, callback, complete);
            DataUpdater notificationService = matcher.eventSender;
            notificationService.updateIfDue(
                    matchCallback, "sendEventsIfNeeded",
                    new StaleEventCheck(notificationService, action, trigger),
                    trigger
            );
        } else {
            // With a fix, notifications are refreshed for that location, and the sync flag decides
            // how NotificationUpdate runs.
            LocationFix loc = location.get();
            GeofenceUpdateCallback updateCallback = new GeofenceUpdateCallback(matcher, location, callback, complete);
            DataUpdater notificationService = matcher.eventSender;
            notificationService.updateIfDue(
                    updateCallback, "updateNotificationsIfNeeded",
                    new NotificationUpdate(notificationService, action, trigger, loc, sync),
                    trigger
            );
        }
    }

    /**
     * The first argument skips the interval check in doMatchRun when true. The second argument
     * chooses between running now on the calling thread and running later on the executor.
     */
    public final void scheduleMatchRun(final boolean checkSchedule,
                                  boolean performUpdate,
                                  final boolean sync,
                                  final TriggerSource action,
                                  final IntentCallback callback,
                                  final CompletionCallback completeCallback,
                                  final Option<Trigger> trigger) {
        // A request that arrives during a run is dropped, not queued, and its completion callback
        // is never called.
        if (matchInProgress) {
            return;
        }
        matchInProgress = true;

        // matchInProgress is already set, so requests made during the executor delay are dropped
        // too.
        if (!performUpdate) {
            doMatchRun(checkSchedule, sync, action, callback, completeCallback, trigger);
        } else {
            // The hold and the retained context last until the delayed task finishes, and are
            // released in its finally even if doMatchRun throws.
            callback.acquire("GeofenceMatchService_doMatchRun");
            operationTracker.retainContext(trigger);
            ((DatabaseThreadRunner) executor).enqueueDelayed(new DatabaseOperation() {
                @Override
                public void execute() {
                    try {
                        doMatchRun(checkSchedule, sync, action, callback, completeCallback, trigger);
                    } finally {
                        callback.release("GeofenceMatchService_doMatchRun");
                        operationTracker.releaseContext(trigger);
                    }
                }
            }, matchDelayMs);
        }
    }

    /**
     * Applies three gates in order: service enabled, background location allowed, and enough time
     * since the last run. Each gate that fails ends through finishMatchRun(false), which clears
     * matchInProgress without stamping a time. A passing run stamps the time and then requests a
     * location asynchronously.
     */
    public final void doMatchRun(boolean checkSchedule, final boolean sync, final TriggerSource action, final IntentCallback callback, final CompletionCallback completeCallback, final Option<Trigger> trigger) {
        // A missing PLOT_SERVICE_ENABLED counts as disabled, so matching stays off until it is
        // set.
        if (!((PreferenceStore) properties).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.FALSE)) {
            Logger.log(context, trigger, "GeofenceMatchService", "Not performing matches. Plot is disabled.");
            finishMatchRun(Boolean.FALSE, completeCallback, callback);
            return;
        }
        // Foreground-triggered runs bypass the background-location setting, but every other source
        // is blocked when it is off.
        if (!((PreferenceStore) properties).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(Boolean.TRUE)
                && !action.equals(TriggerSource.TRIGGER_FOREGROUND)) {
            Logger.log(context, trigger, "GeofenceMatchService", "Not performing matches. Background location is not enabled.");
            finishMatchRun(Boolean.FALSE, completeCallback, callback);
            return;
        }
        
        // Skipped when checkSchedule is true, as for onRequest and onPushUpdate. A first run with
        // no stored timestamp is never too recent.
        if (!checkSchedule) {
            Option<Long> lastMatchTimestamp = ((PreferenceStore) properties).getLong("PLOT_LAST_MATCH_TIMESTAMP");
            boolean tooRecent;
            if (lastMatchTimestamp.isEmpty()) {
                tooRecent = false;
            } else {
                // The absolute difference also blocks runs when the clock has moved backwards.
                // With minMatchIntervalMs 60,000 and a last run 30,000 ms ago, the run is skipped.
                long diffMs = Math.abs(lastMatchTimestamp.get() - new Date().getTime());
                // Emulator testing lowers the minimum to one second.
                long minimum = ((PreferenceStore) properties).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(Boolean.FALSE) ? 1L * 1000 : minMatchIntervalMs;
                tooRecent = diffMs < minimum;
            }
            if (tooRecent) {
                finishMatchRun(Boolean.FALSE, completeCallback, callback);
                return;
            }
        }
        ((PreferenceStore) properties).putLong("PLOT_LAST_MATCH_TIMESTAMP", new Date().getTime());
        
        // The timestamp is written before the location request, so a failed fetch still counts
        // against the interval.
        callback.acquire("GeofenceMatchService_doMatchRunWithoutDelay");
        operationTracker.retainContext(trigger);
        
        // The hold and context taken just above are released in the callback's finally, after
        // recording, updating and broadcasting.
        locationFetcher.requestLocation(new LocationRequestCallback() {
            @Override
            public void onResult(Option<LocationFix> location) {
                // recordLocation runs before performDataUpdate, so the history already holds this
                // fix when the update starts.
                try {
                    recordLocation(GeofenceMatchService.this, location, trigger);
                    performDataUpdate(GeofenceMatchService.this, location, sync, action, callback, completeCallback, trigger);
                    RefreshBroadcaster.broadcastNewLocation(location, context, callback);
                } finally {
                    callback.release("GeofenceMatchService_doMatchRunWithoutDelay");
                    operationTracker.releaseContext(trigger);
                }
            }
        }, trigger);
    }

    /**
     * The geofence IDs are not used; any monitored-geofence event starts an ordinary run with the
     * interval check.
     */
    public void onGeofenceTriggered(Set<String> geofenceIDs, IntentCallback callback, Option<Trigger> trigger) {
        metrics.startTrace();
        metrics.setTriggerMode(MetricsTracker.TriggerMode.MONITORED_GEOFENCE);
        scheduleMatchRun(false, false, false, TriggerSource.TRIGGER_GEOFENCE, callback, CompletionCallback.noOp, trigger);
    }

    /**
     * Creates its own context with an empty name and releases it at the end. The run happens only
     * if eventSender.hasData accepts the push, and it skips the interval check.
     */
    public void onPushUpdate(DataUpdateResponse update, IntentCallback callback) {
        TriggerSource action = TriggerSource.TRIGGER_PUSH;
        Option<Trigger> trigger = operationTracker.createContext(action, "", GeofenceMatchService.class);
        // When hasData returns false, nothing is scheduled and no trace is started.
        if (eventSender.hasData(update, trigger)) {
            metrics.startTrace();
            metrics.setTriggerMode(MetricsTracker.TriggerMode.PUSH);
            scheduleMatchRun(true, false, false, action, callback, CompletionCallback.noOp, trigger);
        }
        // Release happens whether or not a run was scheduled, balancing createContext above.
        operationTracker.releaseContext(trigger);
    }

    /**
     * Same flow as onTransition but with TRIGGER_SLC as the source. The database argument is not
     * used.
     */
    public void onSignificantLocationChange(IntentCallback callback, SQLiteDatabase db, Option<Trigger> trigger) {
        metrics.startTrace();
        metrics.setTriggerMode(MetricsTracker.TriggerMode.SLC);
        scheduleMatchRun(false, false, false, TriggerSource.TRIGGER_SLC, callback, CompletionCallback.noOp, trigger);
    }

    /**
     * The single action here must match the string tested in handleIntent.
     */
    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("plot.internal.get_status");
    }

    /**
     * Replies with an explicit broadcast to the class named in the request, carrying the last
     * recorded failure status.
     */
    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
        if ("plot.internal.get_status".equals(intent.getAction())) {
            // replyToClass is resolved against this service's own Context, so the reply targets a
            // class in the same package.
            String replyToClass = intent.getStringExtra("replyToClass");
            String status = failureStatus.status;

            Intent reply = new Intent("plot.internal.get_status_response");
            // No check is made on replyToClass before the ComponentName is built from it.
            reply.setComponent(new ComponentName(context, replyToClass));
            reply.putExtra("status", status);
            context.sendBroadcast(reply);
        }
    }
}
