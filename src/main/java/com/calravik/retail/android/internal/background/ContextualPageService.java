/*
 * Answers in-app requests for the current contextual page and keeps a cached page in the
 * contextual_page table. handleIntent serves a get_contextual_page request from the cache when the
 * stored page is younger than cacheDuration. Otherwise it schedules a foreground geofence match
 * run, and that run's ContextualPageCallback sends whatever page exists afterwards.
 * triggerContextualPage replaces the cached page when a geofence event carries one, and it always
 * logs contextualpage_triggered. removeCachedPage clears the page for one region type. Replies go
 * out through sendContextualPage, which broadcasts to the app's own package, logs
 * contextualpage_sent and releases the request's trigger context.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PageDataEncoder;
import com.calravik.retail.android.internal.geofencematch.CompletionCallback;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.model.CachedPage;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.common.AppStateTracker;
import com.calravik.retail.android.internal.storage.JsonMarshaller;
import com.calravik.retail.android.internal.storage.PageDatabase;
import com.calravik.retail.android.internal.stores.StorageProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Caches contextual pages of triggered regions and answers contextual page requests
 */
public class ContextualPageService implements IntentHandler, ContextualPageTarget {
    public final Context context;

    /**
     * Storage to remember the latest contextual page and the triggering region
     */
    public final StorageProvider database;
    public final Clock clock;
    /**
     * Maximum age, in milliseconds, of a cached page that handleIntent serves without a match run.
     */
    public final int cacheDuration;

    /**
     * Source of the trigger context that is created per request and released once the request is
     * answered or abandoned.
     */
    public final IntentContext pageStore;

    public final EventManager eventLogger;

    /**
     * None until a geofence service is assigned
     */
    public Option<GeofenceMatchService> geofenceService = None.getInstance();

    public ContextualPageService(Context context,
                                 StorageProvider database,
                                 Clock clock,
                                 int cacheDurationSeconds,
                                 IntentContext pageStore,
                                 EventManager eventLogger) {
        this.context = context;
        this.database = database;
        this.clock = clock;
        // For example, cacheDurationSeconds 300 becomes 300000 ms.
        this.cacheDuration = cacheDurationSeconds * 1000;
        this.pageStore = pageStore;
        this.eventLogger = eventLogger;
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.internal.get_contextual_page");
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback intentCallback) {
        final String action = intent.getAction();
        if ("com.calravik.internal.get_contextual_page".equals(action)) {
            // One context is created per request. Each branch below releases it, either directly
            // or through sendContextualPage, which the callback also calls.
            final Option<Trigger> responseOption = pageStore.createContext(TriggerSource.TRIGGER_FOREGROUND, "", ContextualPageService.class);
            SdkLog.debug(context, responseOption, "BasicContextualPageService", "Requesting contextualPage");
            // The request id is echoed back unchanged in the response broadcast. A missing extra
            // gives null.
            final String requestId = intent.getStringExtra("requestId");
            final Option<CachedPage> contextualPage = ((PageDatabase) database).getContextualPage();
            // Because of Math.abs, a timestamp that lies in the future also counts as fresh when
            // it is within range. Example: with cacheDuration 300000 and a page stored 120000 ms
            // ago, 120000 < 300000, so the cached page is sent. At 300000 ms or more, a match run
            // is scheduled instead.
            if (contextualPage.isDefined() && (Math.abs((contextualPage.get().timestamp.getTime() - new Date().getTime())) < cacheDuration)) {
                SdkLog.debug(context, responseOption, "BasicContextualPageService", "Using cached Contextual Page");
                sendContextualPage(contextualPage, requestId, responseOption);
            } else {
                SdkLog.debug(context, responseOption, "BasicContextualPageService", "Contextual page not cached");
                if (geofenceService.isDefined()) {
                    GeofenceMatchService geofenceService = this.geofenceService.get();
                    final CompletionCallback callback = new ContextualPageCallback(this, requestId, responseOption);
                    // The run's metrics start from a reset state tagged as foreground, which
                    // matches the TRIGGER_FOREGROUND source passed to the run.
                    geofenceService.metrics.reset();
                    geofenceService.metrics.setAppState(AppStateTracker.AppState.FOREGROUND);
                    // The callback replies when the run completes. intentCallback is handed
                    // through to the run.
                    geofenceService.scheduleMatchRun(false, false, false, TriggerSource.TRIGGER_FOREGROUND, intentCallback, callback, responseOption);
                } else {
                    SdkLog.warn(context, "BasicContextualPageService", "Geofence Service unavailable");
                    // On this path no response is broadcast, so the requester gets no reply. Only
                    // the context is released.
                    pageStore.releaseContext(responseOption);
                }
            }
        }
    }

    /**
     * Broadcast contextual page with provided requestId back to the app.
     * Log contextualpage_sent event
     * Remove page request context
     */
    public final void sendContextualPage(final Option<CachedPage> contextualPage, final String requestId, final Option<Trigger> responseOption) {
        SdkLog.debug(context, responseOption, "BasicContextualPageService", "Contextual page %s", contextualPage.isEmpty() ? "Not found" : "found");
        if (contextualPage.isDefined()) {
            broadcastResponse(contextualPage.get().data, requestId);
            // Log contextualpage_sent event
            final CachedPage cachedPage = contextualPage.get();
            // The payload holds the stored page's data, region type and notification id.
            // addPayload is also given the stored match payload.
            final HashMap<String, String> payload = new HashMap<String, String>(4);
            payload.put("data", cachedPage.data);
            payload.put("trigger", cachedPage.regionType.value);
            payload.put("notification_id", cachedPage.notificationId);
            eventLogger.addPayload(payload, cachedPage.matchPayload);
            eventLogger.recordEventWithContext("contextualpage_sent", new Date(), payload, responseOption);
        } else {
            // With no page, an empty string is broadcast, so receivers see "" rather than no
            // reply.
            broadcastResponse("", requestId);
        }
        // The context is released whether or not a page was found, which ends the context created
        // in handleIntent.
        pageStore.releaseContext(responseOption);
    }

    public final void broadcastResponse(final String value, final String requestId) {
        Intent intent = new Intent("com.calravik.internal.get_contextual_page_response");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("value", value);
        intent.putExtra("requestId", requestId);
        context.sendBroadcast(intent);
    }

    /**
     * Stores the contextual page of a triggered region, replacing the previous one,
     * and logs the contextualpage_triggered event
     */
    public void triggerContextualPage(GeofenceEvent geofenceEvent, Option<Trigger> responseOption) {
        final Date now = new Date();
        final PageDatabase pageDatabase = (PageDatabase) database;
        // Events without a page leave the existing cache untouched, but they are still logged
        // below.
        if (geofenceEvent.hasContextualPage) {
            // Deleting first leaves the row inserted below as the only cached page.
            pageDatabase.connection.getDatabase().execSQL("DELETE FROM contextual_page");
            SQLiteStatement statement = pageDatabase.connection.getDatabase()
                    .compileStatement("INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, ?, ?, ?, ?)");
            statement.bindString(1, PageDataEncoder.encode(geofenceEvent.data, geofenceEvent.getNotificationId(), geofenceEvent.dataType, geofenceEvent.matchId, geofenceEvent.matchPayload));
            statement.bindString(2, geofenceEvent.getRegionType().value);
            // Stored as epoch milliseconds, the same unit that handleIntent's freshness check
            // compares in.
            statement.bindLong(3, now.getTime());
            statement.bindString(4, geofenceEvent.getNotificationId());
            try {
                statement.bindString(5, JsonMarshaller.marshal(geofenceEvent.matchPayload));
                statement.execute();
            } catch (JSONException e) {
                // If marshalling fails, the DELETE above has already run. The table is left empty,
                // and the exception propagates before the event is logged.
                throw new IllegalArgumentException("Marshalling error", e);
            } finally {
                // Closing in finally releases the compiled statement on both the success path and
                // the error path.
                statement.close();
            }
        }

        // Log contextualpage_triggered event
        final HashMap<String, String> payload = new HashMap<String, String>(4);
        payload.put("data", geofenceEvent.data);
        payload.put("trigger", geofenceEvent.getRegionType().value);
        payload.put("notification_id", geofenceEvent.getNotificationId());
        eventLogger.addPayload(payload, geofenceEvent.matchPayload);
        eventLogger.recordEventWithContext("contextualpage_triggered", new Date(), payload, responseOption);
    }

    /**
     * Remove the cached page if it was set by supplied region
     */
    public void removeCachedPage(final RegionType regionType) {
        final PageDatabase database = (PageDatabase) this.database;
        final Option<CachedPage> pageOption = database.getContextualPage();
        // Pages cached under a different region type are kept.
        if (pageOption.isDefined() && pageOption.get().regionType.equals(regionType)) {
            database.connection.getDatabase().execSQL("DELETE FROM contextual_page");
        }
    }
}
