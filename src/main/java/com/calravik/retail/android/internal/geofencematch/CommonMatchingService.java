/*
 * Turns matched geofence, beacon and external events into posted notifications or handled
 * geotriggers, then reacts to the intents that follow: filter results, handled geotriggers, clicks
 * and open requests. handleMatches skips events still inside a cooldown and writes each geotrigger
 * to the sent table. It then acts on each item at once or batches it into an intent for an app
 * receiver. The receiver's answer returns through handleIntent, which calls showNotification or
 * handleGeotrigger for the chosen items. State is shared through the injected stores, and a
 * context retained before a batch dispatch is released when the matching answer is handled.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.background.ContextualPageObserver;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.MatchRunState;
import com.calravik.retail.android.internal.background.ServiceHook;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.data.Config;
import com.calravik.retail.android.internal.contract.ConfigStore;
import com.calravik.retail.android.internal.core.DeviceInfoBase;
import com.calravik.retail.android.internal.dao.NotificationFactoryProvider;
import com.calravik.retail.android.internal.dao.OpenedNotificationStore;
import com.calravik.retail.android.internal.data.Repository;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentDispatcher;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.navigation.ActivityLauncher;
import com.calravik.retail.android.internal.navigation.LauncherContext;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.AppLinkData;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.DebugMessage;
import com.calravik.retail.android.internal.model.DwellingEntry;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.AppInfoProvider;
import com.calravik.retail.android.internal.platform.AppLinkLauncher;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.NotificationIntentFactory;
import com.calravik.retail.android.internal.platform.Token;
import com.calravik.retail.android.internal.storage.CooldownTable;
import com.calravik.retail.android.internal.storage.DwellingTable;
import com.calravik.retail.android.internal.storage.NotificationTracker;
import com.calravik.retail.android.internal.storage.OpenedNotificationTable;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.SentNotificationTable;
import com.calravik.retail.android.internal.storage.NotificationMatchStore;
import com.calravik.retail.android.internal.common.ActionNames;
import com.calravik.retail.android.internal.support.CollectionUtils;
import com.calravik.retail.android.internal.support.FilterableNotificationFactoryBase;
import com.calravik.retail.android.internal.support.GeotriggerFactoryBase;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.NotificationOpener;
import com.calravik.retail.android.internal.support.ServiceProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles matched notifications and geotriggers and the intents that follow them.
 */
public final class CommonMatchingService implements ContextualPageObserver, IntentHandler {
    /**
     * Many of these collaborators are used only after a cast to a concrete class, such as sentDao
     * to SentNotificationTable, settings to PreferenceStore and cooldownLogger to MatchRunState.
     * The constructor must therefore be given those implementations, or the casts throw
     * ClassCastException at first use.
     */
    public final Config matchDao;
    public final BeaconStore dwellingDao;
    public final OpenedNotificationStore openedDao;
    public final Repository sentDao;
    public final LauncherContext landingPageNavigator;
    public final AppLinkLauncher applinkHandler;
    public final EventManager eventLogger;
    public final Token threadHelper;
    public final Clock clock;
    public final Context context;
    public final NotificationFactoryProvider notificationFactory;
    public final SettingsStore settings;
    public final DeviceInfoBase activityResolver;
    public final ConfigStore cooldownDao;
    public final FilterableNotificationFactoryBase filterableNotificationFactory;
    public final GeotriggerFactoryBase geotriggerFactory;
    public final Logger wakeLockManager;
    public final NotificationTracker notificationTracker;
    public final ServiceHook cooldownLogger;
    public final IntentContext wakeLockHelper;
    /**
     * Used only by handleClick, which asks it for a location after a first notification open and
     * logs the outcome through logTriggerForeground.
     */
    public LocationRequester callbackScheduler;

    /**
     * Only stores each argument in its field; nothing is checked or started here, so collaborators
     * may be used in any order afterwards.
     */
    public CommonMatchingService(Token threadHelper,
                                 Config matchDao,
                                 BeaconStore dwellingDao,
                                 OpenedNotificationStore openedDao,
                                 Repository sentDao,
                                 LauncherContext landingPageNavigator,
                                 AppLinkLauncher applinkHandler,
                                 NotificationFactoryProvider notificationFactory,
                                 Clock clock,
                                 SettingsStore settings,
                                 EventManager eventLogger,
                                 DeviceInfoBase activityResolver,
                                 ConfigStore cooldownDao,
                                 FilterableNotificationFactoryBase filterableNotificationFactory,
                                 GeotriggerFactoryBase geotriggerFactory,
                                 Logger wakeLockManager,
                                 Context context,
                                 NotificationTracker notificationTracker,
                                 ServiceHook cooldownLogger,
                                 IntentContext wakeLockHelper,
                                 LocationRequester callbackScheduler) {
        this.matchDao = matchDao;
        this.dwellingDao = dwellingDao;
        this.openedDao = openedDao;
        this.sentDao = sentDao;
        this.landingPageNavigator = landingPageNavigator;
        this.applinkHandler = applinkHandler;
        this.eventLogger = eventLogger;
        this.threadHelper = threadHelper;
        this.clock = clock;
        this.context = context;
        this.notificationFactory = notificationFactory;
        this.settings = settings;
        this.activityResolver = activityResolver;
        this.cooldownDao = cooldownDao;
        this.filterableNotificationFactory = filterableNotificationFactory;
        this.geotriggerFactory = geotriggerFactory;
        this.wakeLockManager = wakeLockManager;
        this.notificationTracker = notificationTracker;
        this.cooldownLogger = cooldownLogger;
        this.wakeLockHelper = wakeLockHelper;
        this.callbackScheduler = callbackScheduler;
    }

    /**
     * Processes the matched geofence events.
     *
     * @param triggers        a list of GeofenceEvents to process
     * @param callback        the callback passed on to the dispatched intents
     * @param triggerOption The intent that is responsible for trigger event
     */
    public void handleMatches(List<GeofenceEvent> triggers, IntentCallback callback, Option<Trigger> triggerOption) {
        // Each lookup either yields a receiver class for the action or is empty. Empty means that
        // filtering, or geotrigger handling, happens directly inside this class for the whole run
        // instead of through a batch intent.
        Option<Class<?>> filterNotificationReceiverCls = AppInfoProvider.findSingleReceiverClass("plot.FilterNotifications", triggerOption, ((AppInfoProvider) activityResolver).context);
        Option<Class<?>> handleGeotriggerCls = AppInfoProvider.findSingleReceiverClass("plot.HandleGeotriggers", triggerOption, ((AppInfoProvider) activityResolver).context);

        ArrayList<FilterableNotification> filterableNotifications = new ArrayList<>();
        ArrayList<Geotrigger> geotriggers = new ArrayList<>();

        // Both preferences fall back to 0 when unset. They are read once per run and handed to the
        // factory for every notification built in the loop.
        Option<Integer> smallIconOption = ((PreferenceStore) settings).getInt("PLOT_SMALL_ICON");
        int smallIcon = smallIconOption.getOrElse(0);
        int accentColor = ((PreferenceStore) settings).getInt("PLOT_ACCENT_COLOR").getOrElse(0);

        // Events are processed in list order. A cooldown hit skips the event completely, so it is
        // not logged as sent, not stored in a sent table and not added to any batch.
        for (GeofenceEvent geofenceEvent : triggers) {
            if (isInCooldown(geofenceEvent)) {
                String triggerName = geofenceEvent.geotrigger ? "geotrigger" : "notification";

                if (SdkLog.debugEnabled) {
                    SdkLog.log(context, triggerOption, "CommonMatchingService", "Not sending %s %s, because of cooldown period.", triggerName, geofenceEvent.getId());
                }
                continue;
            }

            // A fresh random UUID is drawn per event, so items created in the same run carry
            // distinct request ids.
            String requestID = UUID.randomUUID().toString();
            // Geotriggers and notifications take separate paths. Geotriggers are written to
            // geotrigger_sent right away, while notifications are written only when they are
            // actually shown.
            if (geofenceEvent.geotrigger) {
                Geotrigger trigger = ((Geotrigger.GeotriggerFactory) geotriggerFactory).create(geofenceEvent, requestID);

                if (SdkLog.debugEnabled) {
                    SdkLog.log(context, triggerOption, "CommonMatchingService", "Geotrigger sent %s: %s - %s", trigger.getId(), trigger.getName(), trigger.getData());
                }

                // The single sentTime feeds both the geotrigger_sent event and the date_sent
                // column, so the logged event and the stored row carry the same instant.
                Date sentTime = new Date();

                HashMap<String, String> details = new HashMap<>(2);
                details.put("geotrigger_id", trigger.getId());
                details.put("match_id", trigger.getMatchId());
                // details holds the geotrigger id and match id. The match payload is passed to
                // addPayload along with it before the event is recorded.
                eventLogger.addPayload(details, trigger.getMatchPayload());

                eventLogger.recordEventWithContext("geotrigger_sent", sentTime, details, triggerOption);
                long time = sentTime.getTime();
                // The row is inserted here, before handleGeotrigger can run, because
                // handleGeotrigger sets date_opened on the geotrigger_sent row with the same match
                // id. Insert failures are swallowed, so the run continues without a stored row.
                SentNotificationTable sentTable = (SentNotificationTable) sentDao;
                SQLiteDatabase database = sentTable.databaseHelper.getDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("campaign_id", trigger.getCampaignId());
                    // Absent values are written as SQL NULL rather than as their sentinel. An
                    // empty region id, a NaN latitude or longitude, and a match range of -1 all
                    // become NULL. For example, a trigger with range -1 and latitude 52.1 stores
                    // NULL and 52.1.
                    if (!trigger.getRegionId().isEmpty()) {
                        values.put("region_id", trigger.getRegionId());
                    } else {
                        values.putNull("region_id");
                    }
                    values.put("match_id", trigger.getMatchId());
                    values.put("name", trigger.getName());
                    values.put("data", trigger.getData());
                    if (!Double.isNaN(trigger.getGeofenceLatitude())) {
                        values.put("geofence_latitude", Double.valueOf(trigger.getGeofenceLatitude()));
                    } else {
                        values.putNull("geofence_latitude");
                    }
                    if (!Double.isNaN(trigger.getGeofenceLongitude())) {
                        values.put("geofence_longitude", Double.valueOf(trigger.getGeofenceLongitude()));
                    } else {
                        values.putNull("geofence_longitude");
                    }
                    if (trigger.getMatchRange() != -1) {
                        values.put("match_range", Integer.valueOf(trigger.getMatchRange()));
                    } else {
                        values.putNull("match_range");
                    }
                    values.put("region_type", trigger.getRegionType());
                    values.put("trigger", trigger.getTrigger());
                    values.put("dwelling_minutes", Integer.valueOf(trigger.getDwellingMinutes()));
                    // Trigger properties and the match payload are stored as JSON text via
                    // SentNotificationTable.toJson. date_opened starts as NULL and is filled in
                    // once the geotrigger is handled.
                    values.put("trigger_properties", SentNotificationTable.toJson(trigger.getTriggerProperties()));
                    values.put("date_sent", Long.valueOf(time));
                    values.putNull("date_opened");
                    values.put("match_payload", SentNotificationTable.toJson(trigger.getMatchPayload()));
                    database.insert("geotrigger_sent", null, values);
                    sentTable.pruneTable(database, "geotrigger_sent");
                } catch (Exception e) {
                    // failures to store the sent geotrigger are ignored
                }

                // Without a HandleGeotriggers receiver the geotrigger is handled immediately.
                // Otherwise it waits in the batch sent after the loop, and handling happens only
                // when a markGeotriggersHandled intent comes back.
                if (handleGeotriggerCls.isEmpty()) {
                    handleGeotrigger(trigger, geofenceEvent.cooldowns, geofenceEvent.trackingIds, triggerOption);
                } else {
                    geotriggers.add(trigger);
                }
            } else {
                FilterableNotification filterableNotification = ((FilterableNotification.FilterableNotificationFactory) filterableNotificationFactory).create(geofenceEvent, requestID, smallIcon, accentColor);

                // Landing-page and app-link notifications skip the app's filter even when a filter
                // receiver exists. For example, a receiver present with isAppLink true still posts
                // at once, while a receiver present with both flags false puts the item into the
                // batch.
                boolean shouldPostDirectly = filterNotificationReceiverCls.isEmpty() || geofenceEvent.isLandingPage || geofenceEvent.isAppLink;
                if (!shouldPostDirectly) { // create filterable notifications and then pass them with FilterNotifications intent
                    filterableNotifications.add(filterableNotification);
                } else { // when filtering is not enabled
                    showNotification(filterableNotification, geofenceEvent.cooldowns, geofenceEvent.trackingIds, geofenceEvent.isLandingPage, geofenceEvent.isAppLink, callback, triggerOption);
                }
            }
        }

        // filterNotificationReceiverCls.get() below cannot meet an empty option. Items enter this
        // batch only when that lookup found a class.
        if (!filterableNotifications.isEmpty()) {
            // The context retained here is released in handleIntent when the showNotifications
            // answer is processed.
            wakeLockHelper.retainContext(triggerOption);

            Class<?> receiverClass = filterNotificationReceiverCls.get();

            Intent filterIntent = new Intent(context, receiverClass);
            // The batched items are flagged as matched by internal id before dispatch.
            // handleIntent later finds them through findMatches on these ids and clears the flag
            // for the selected ones.
            Set<Integer> internalIds = new HashSet<>();
            for (FilterableNotification notification : filterableNotifications) {
                internalIds.add(notification.getInternalId());
            }
            ((NotificationMatchStore) matchDao).markMatched(internalIds, true);
            filterIntent.putParcelableArrayListExtra("notifications", filterableNotifications);

            // The intent carries the callback's lockIndex and the context id next to the
            // notification list, and the action name is derived from context by ActionNames.
            filterIntent.putExtra("lockIndex", callback.lockIndex());
            filterIntent.setAction(ActionNames.actionName(context, "plot.FilterNotifications"));
            IntentContext.putContextId(filterIntent, triggerOption);

            IntentDispatcher.dispatch("CommonMatchingService", callback, filterIntent, new Some<Class<?>>(receiverClass), context);
        } else if (((PreferenceStore) settings).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
            // If there were no notifications but debugging is enabled, finish the match run manually
            Set<RegionType> types = new HashSet<>();
            // Region types are gathered into a set, so finishMatchRun is called once per type even
            // when several events share it. This branch also runs when only geotriggers were
            // batched or every event was in cooldown.
            for (GeofenceEvent geofenceEvent : triggers) {
                types.add(geofenceEvent.getRegionType());
            }
            for (RegionType type : types) {
                ((MatchRunState) cooldownLogger).finishMatchRun(type);
            }
        }

        // This mirrors the notification batch. handleGeotriggerCls is non-empty here because
        // geotriggers are batched only when it found a receiver, and the retained context is
        // released when markGeotriggersHandled is processed.
        if (!geotriggers.isEmpty()) {
            wakeLockHelper.retainContext(triggerOption);

            Class<?> receiverClass = handleGeotriggerCls.get();

            Intent filterIntent = new Intent(context, receiverClass);
            Set<Integer> internalIds = new HashSet<>();
            for (Geotrigger geotrigger : geotriggers) {
                internalIds.add(geotrigger.getInternalId());
            }
            ((NotificationMatchStore) matchDao).markMatched(internalIds, true);
            filterIntent.putParcelableArrayListExtra("geotriggers", geotriggers);

            filterIntent.putExtra("lockIndex", callback.lockIndex());
            IntentContext.putContextId(filterIntent, triggerOption);
            filterIntent.setAction(ActionNames.actionName(context, "plot.HandleGeotriggers"));

            IntentDispatcher.dispatch("CommonMatchingService", callback, filterIntent, AppInfoProvider.findSingleReceiverClass("plot.HandleGeotriggers", triggerOption, ((AppInfoProvider) activityResolver).context), context);
        }
    }

    /**
     * Returns true as soon as any cooldown has a last-sent time that, plus its cooldownSeconds,
     * lies after the clock's now. A cooldown that was never sent, or an empty list, never blocks.
     * For example, last sent at 1,000,000 ms with 600 seconds ends at 1,600,000 ms, which blocks
     * at 1,200,000 ms but not at 1,700,000 ms.
     */
    public final boolean isInCooldown(GeofenceEvent geofenceEvent) {
        for (Cooldown cooldown : geofenceEvent.cooldowns) {
            Option<Long> cooldownTime = ((CooldownTable) cooldownDao).lastSent(cooldown.id);

            if (!cooldownTime.isEmpty()) {
                // It doesn't really matter what timezone we use here.
                Calendar cooldownEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cooldownEnd.setTimeInMillis(cooldownTime.get());
                cooldownEnd.add(Calendar.SECOND, cooldown.cooldownSeconds);

                Calendar now = clock.utcCalendar();

                // after is strict, so an end exactly equal to now no longer blocks. The debug
                // reason, recorded only when the run state asks for this event, shows the
                // formatted end time.
                if (cooldownEnd.after(now)) {
                    Date cooldownEndTime = cooldownEnd.getTime();
                    MatchRunState matchRunState = (MatchRunState) cooldownLogger;
                    if (matchRunState.shouldNotify(geofenceEvent)) {
                        DebugMessage message = DebugMessage.IN_COOLDOWN_PERIOD;
                        matchRunState.updateReason(geofenceEvent.getId(), String.format(message.message, message.dateFormat.format(cooldownEndTime)));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void showNotification(FilterableNotification notification, List<Cooldown> cooldowns, List<String> trackingIds, boolean isLandingPage, boolean isAppLink, IntentCallback callback, Option<Trigger> triggerOption) {
        // Posts one notification, then records it in order: the sent event, a dwelling entry,
        // tracking, the last match time, a notification_sent row, cooldown stamps and finally a
        // SentNotification broadcast. The single Date now supplies every timestamp, so the
        // cooldown start equals date_sent.
        Date now = new Date();

        HashMap<String, String> details = new HashMap<>(2);
        details.put("notification_id", notification.getId());
        details.put("match_id", notification.getMatchId());
        eventLogger.addPayload(details, notification.getMatchPayload());

        eventLogger.recordEventWithContext("notification_sent", now, details, triggerOption);

        // Exit triggers store no dwelling entry. Any other trigger value, including null, stores
        // the notification id under the region type from toRegionType.
        if (!"exit".equals(notification.getTrigger())) {
            ((DwellingTable) dwellingDao).store(notification.getId(), toRegionType(notification));
        }

        if (SdkLog.debugEnabled) {
            SdkLog.log(context, triggerOption, "CommonMatchingService", "Showing notification %s: %s with action %s", notification.getId(), notification.getMessage(), notification.getData());
        }

        // A configured channel name is used as the channel id. Without one, the id falls back to
        // the default channel created below.
        Option<String> channelOption = ((PreferenceStore) settings).getString("PLOT_NOTIFICATION_CHANNEL_NAME");
        NotificationIntentFactory factory = (NotificationIntentFactory) notificationFactory;
        Notification generatedNotification;
        // A supplied Notification is posted as given, except that a non-null content intent is
        // replaced by the one createClickIntent builds around it. Landing-page items always get a
        // freshly built notification, even when one was supplied.
        if (notification.getNotification() != null && !isLandingPage) {
            generatedNotification = notification.getNotification();
            PendingIntent contentIntent = generatedNotification.contentIntent;
            if (contentIntent != null) {
                generatedNotification.contentIntent = factory.createClickIntent(notification, contentIntent, false, false);
            }
        } else {
            String channelId = channelOption.getOrElse("Plot-channel");
            // The default channel is created at most once per factory, guarded by factory.enabled.
            // It is created only when no channel name is configured and the platform is API 26 or
            // newer, since channels do not exist below that.
            if (channelOption.isEmpty() && !factory.enabled && Build.VERSION.SDK_INT >= 26) {
                factory.enabled = true;
                Context factoryContext = factory.context;
                NotificationManager notificationManager = factory.notificationManager;
                NotificationChannel channel = new NotificationChannel("Plot-channel", "Location relevant notification", 4);
                channel.enableLights(true);
                // Vibration is enabled on the channel only when the permission check returns 0,
                // the granted result.
                if (factoryContext.checkCallingOrSelfPermission("android.permission.VIBRATE") == 0) {
                    channel.enableVibration(true);
                }
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(1);
                notificationManager.createNotificationChannel(channel);
            }
            PendingIntent contentIntent = factory.createClickIntent(notification, null, isLandingPage, isAppLink);
            int notificationSmallIcon;
            // Small icon fallback order: the notification's own icon, then the application icon,
            // then the platform star drawable. A 0 at each step means unset.
            if (notification.getNotificationSmallIcon() != 0) {
                notificationSmallIcon = notification.getNotificationSmallIcon();
            } else {
                notificationSmallIcon = factory.context.getApplicationInfo().icon;
                if (notificationSmallIcon == 0) {
                    notificationSmallIcon = android.R.drawable.star_on;
                }
            }
            int notificationAccentColor = notification.getNotificationAccentColor();
            // The application's visible label becomes the title for every built notification, so
            // notifications differ only in their message text.
            CharSequence appLabel = factory.context.getApplicationInfo().loadLabel(factory.context.getPackageManager());
            // sound and lights, plus vibration when permitted
            int defaults = factory.context.checkCallingOrSelfPermission("android.permission.VIBRATE") == 0 ? 7 : 5;
            String message = notification.getMessage();
            // The title is the app label, and the message fills the text, the ticker and the
            // big-text style.
            generatedNotification = new NotificationCompat.Builder(factory.context, channelId).setAutoCancel(true).setContentIntent(contentIntent)
                    .setContentTitle(appLabel).setContentText(message).setDefaults(defaults)
                    .setSmallIcon(notificationSmallIcon).setTicker(message).setColor(notificationAccentColor)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(null)).build();
        }
        // A random int is used as the notification id, so each post takes its own slot instead of
        // replacing an earlier one, unless two draws happen to coincide.
        factory.notificationManager.notify(factory.random.nextInt(), generatedNotification);

        // A null trackingIds list, like a null cooldowns list further down, skips that step; an
        // empty list does nothing.
        if (trackingIds != null) {
            notificationTracker.trackNotifications(trackingIds, now.getTime());
        }

        // PLOT_LAST_MATCH_TIMESTAMP is overwritten with the post time for every shown
        // notification, and handleGeotrigger writes the same key.
        long time = now.getTime();
        ((PreferenceStore) settings).putLong("PLOT_LAST_MATCH_TIMESTAMP", time);
        // The column rules match the geotrigger row, plus message and handler_type. The row must
        // be inserted before findSent below, which reads it back by match id. A failed insert is
        // swallowed.
        SentNotificationTable sentTable = (SentNotificationTable) sentDao;
        SQLiteDatabase database = sentTable.databaseHelper.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("campaign_id", notification.getCampaignId());
            if (!notification.getRegionId().isEmpty()) {
                values.put("region_id", notification.getRegionId());
            } else {
                values.putNull("region_id");
            }
            values.put("match_id", notification.getMatchId());
            values.put("message", notification.getMessage());
            values.put("data", notification.getData());
            if (!Double.isNaN(notification.getGeofenceLatitude())) {
                values.put("geofence_latitude", Double.valueOf(notification.getGeofenceLatitude()));
            } else {
                values.putNull("geofence_latitude");
            }
            if (!Double.isNaN(notification.getGeofenceLongitude())) {
                values.put("geofence_longitude", Double.valueOf(notification.getGeofenceLongitude()));
            } else {
                values.putNull("geofence_longitude");
            }
            if (notification.getMatchRange() != -1) {
                values.put("match_range", Integer.valueOf(notification.getMatchRange()));
            } else {
                values.putNull("match_range");
            }
            values.put("handler_type", notification.getHandlerType());
            values.put("region_type", notification.getRegionType());
            values.put("trigger", notification.getTrigger());
            values.put("dwelling_minutes", Integer.valueOf(notification.getDwellingMinutes()));
            values.put("trigger_properties", SentNotificationTable.toJson(notification.getTriggerProperties()));
            values.put("date_sent", Long.valueOf(time));
            values.putNull("date_opened");
            values.put("match_payload", SentNotificationTable.toJson(notification.getMatchPayload()));
            database.insert("notification_sent", null, values);
            sentTable.pruneTable(database, "notification_sent");
        } catch (Exception e) {
            // failures to store the sent notification are ignored
        }

        // Stamping every listed cooldown id with the post time makes isInCooldown block any later
        // event that shares one of these ids until this time plus that cooldown's seconds.
        if (cooldowns != null) {
            for (Cooldown cooldown : cooldowns) {
                ((CooldownTable) cooldownDao).recordSent(cooldown.id, time);
            }
        }

        // The broadcast carries the row as stored, looked up by match id. If the insert failed and
        // no row is found, no SentNotification broadcast is sent.
        Option<SentNotification> sentNotificationOption = ((SentNotificationTable) sentDao).findSent(notification.getMatchId());
        if (!sentNotificationOption.isEmpty()) {
            broadcastNotificationEvent(sentNotificationOption.get(), false, triggerOption, callback);
        }
    }

    /**
     * Marks one geotrigger as handled by recording a geotrigger_handled event, a dwelling entry
     * unless it is an exit trigger, tracking, the last match time, date_opened on its sent row and
     * cooldown stamps. Unlike showNotification, it posts nothing and broadcasts nothing.
     */
    public final void handleGeotrigger(Geotrigger geotrigger, List<Cooldown> cooldowns, List<String> trackingIds, Option<Trigger> triggerOption) {
        Date now = new Date();

        if (SdkLog.debugEnabled) {
            SdkLog.log(context, triggerOption, "CommonMatchingService", "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());
        }

        HashMap<String, String> details = new HashMap<>(2);
        details.put("geotrigger_id", geotrigger.getId());
        details.put("match_id", geotrigger.getMatchId());
        eventLogger.addPayload(details, geotrigger.getMatchPayload());
        eventLogger.recordEventWithContext("geotrigger_handled", now, details, triggerOption);

        if (!"exit".equals(geotrigger.getTrigger())) {
            ((DwellingTable) dwellingDao).store(geotrigger.getId(), toRegionType(geotrigger));
        }

        if (trackingIds != null) {
            notificationTracker.trackNotifications(trackingIds, now.getTime());
        }

        // Handling counts as opening, so date_opened is set on the geotrigger_sent row with this
        // match id. viewTime is read apart from now, so it can trail the event time by a few
        // milliseconds, and that later value also starts the cooldowns.
        long viewTime = new Date().getTime();
        ((PreferenceStore) settings).putLong("PLOT_LAST_MATCH_TIMESTAMP", viewTime);
        ((SentNotificationTable) sentDao).setDateOpened("geotrigger_sent", geotrigger.getMatchId(), viewTime);

        if (cooldowns != null) {
            for (Cooldown cooldown : cooldowns) {
                ((CooldownTable) cooldownDao).recordSent(cooldown.id, viewTime);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive. Only "beacon" and "geofence" get their own types, and
     * anything else, including null or "Beacon", maps to EXTERNAL.
     */
    public final RegionType toRegionType(BaseTrigger baseTrigger) {
        if ("beacon".equals(baseTrigger.getRegionType())) {
            return RegionType.BEACON;
        } else if ("geofence".equals(baseTrigger.getRegionType())) {
            return RegionType.GEOFENCE;
        } else {
            return RegionType.EXTERNAL;
        }
    }

    /**
     * Handle click on notification
     *
     * @param notification  FilterableNotification to deal with
     * @param pendingIntent used to start app
     * @param isLandingPage a flag indicating whether current notification should produce launch of LandingPageActivity
     * @param isAppLink     a flag indicating whether current notification should produce some sort of interaction with App Link
     */
    public final void handleClick(FilterableNotification notification, PendingIntent pendingIntent, boolean isLandingPage, boolean isAppLink) {
        // A click intent without a parcelable notification is ignored, with nothing recorded and
        // no navigation.
        if (notification == null) {
            return;
        }

        Date date = new Date();

        // Bookkeeping runs only when wasOpened reports false for this id. Otherwise the opened
        // row, viewed event, date_opened update and OpenedNotification broadcast are skipped, and
        // navigation below still happens.
        if (!((OpenedNotificationTable) openedDao).wasOpened(notification.getId(), date)) {
            SQLiteDatabase database = ((OpenedNotificationTable) openedDao).databaseHelper.getDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("id", notification.getId());
                values.put("time", Long.valueOf(date.getTime()));
                database.insert("notifications_opened", null, values);
            } catch (Exception e) {
                // failures to store the opened state are ignored
            }

            HashMap<String, String> details = new HashMap<>(2);
            details.put("notification_id", notification.getId());
            details.put("match_id", notification.getMatchId());
            eventLogger.addPayload(details, notification.getMatchPayload());

            // A foreground context is created just for this click. The retain before
            // requestLocation is matched by the release in logTriggerForeground once the location
            // callback runs, and the release at the end of this block is a separate one.
            IntentContext contextManager = wakeLockHelper;
            Option<Trigger> triggerOption = contextManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", CommonMatchingService.class);
            contextManager.retainContext(triggerOption);
            callbackScheduler.requestLocation(codeOption -> logTriggerForeground(triggerOption, codeOption), triggerOption);
            eventLogger.recordEventWithContext("notification_viewed", date, details, triggerOption);
            ((SentNotificationTable) sentDao).setDateOpened("notification_sent", notification.getMatchId(), date.getTime());

            // Opened broadcasts are dispatched with a null callback, as this path was not started
            // by a callback.
            Option<SentNotification> sentNotificationOption = ((SentNotificationTable) sentDao).findSent(notification.getMatchId());
            if (!sentNotificationOption.isEmpty()) {
                broadcastNotificationEvent(sentNotificationOption.get(), true, triggerOption, null);
            }

            contextManager.releaseContext(triggerOption);
        }

        // Exactly one navigation runs, chosen in this order: landing page, then app link, then the
        // OpenNotification receivers or NotificationOpener when there is no pending intent, and
        // otherwise the pending intent itself.
        if (isLandingPage) {
            // For landing pages, the notification's data string is the URI handed to
            // LandingPageActivity.
            Uri uri = Uri.parse(notification.getData());
            Intent landingPageIntent = new Intent(null, uri, landingPageNavigator.context, LandingPageActivity.class);
            landingPageNavigator.launcher.launch(landingPageIntent);
        } else if (isAppLink) {
            AppLinkLauncher appLinkLauncher = applinkHandler;
            String data = notification.getData();
            AppLinkData appLink;
            try {
                // JSONObject.isNull is true for both a missing key and an explicit JSON null, so
                // either leaves the option empty. Malformed JSON is logged, and every field
                // becomes empty.
                JSONObject object = new JSONObject(data);
                Option appUrl = !object.isNull("androidAppUrl") ? new Some<>(object.getString("androidAppUrl"))
                        : None.getInstance();
                Option packageName = !object.isNull("androidPackageName")
                        ? new Some<>(object.getString("androidPackageName")) : None.getInstance();
                Option fallbackUrl = !object.isNull("androidFallbackUrl")
                        ? new Some<>(object.getString("androidFallbackUrl")) : None.getInstance();
                Option referrer = !object.isNull("androidReferrer") ? new Some<>(object.getString("androidReferrer"))
                        : None.getInstance();
                appLink = new AppLinkData(appUrl, packageName, fallbackUrl, referrer);
            } catch (JSONException e) {
                SdkLog.log(appLinkLauncher.context, "SystemApplinkDao", "Failed to parse Applink notification", e);
                appLink = new AppLinkData(None.getInstance(), None.getInstance(), None.getInstance(), None.getInstance());
            }
            // Attempts run in order: the app URL within the named package, then the app URL with
            // no package, then the store listing, then the fallback URL, then launching this app.
            // For example, an app URL with no package name skips the first attempt and tries the
            // URL alone.
            if ((appLink.appUrl.isEmpty() || appLink.packageName.isEmpty() || !appLinkLauncher.openAppLink(appLink.appUrl.get(), appLink.packageName.get()))
                    && (appLink.appUrl.isEmpty() || !appLinkLauncher.openAppLink(appLink.appUrl.get(), null))) {
                if (!appLink.packageName.isEmpty()) {
                    String packageName = appLink.packageName.get();
                    Option referrer = appLink.referrer;
                    boolean opened;
                    try {
                        Intent storeIntent = appLinkLauncher.createViewIntent("market://details?id=" + packageName
                                + (referrer.isEmpty() ? "" : "&referrer=" + (String) referrer.get()));
                        // Pinning the intent to the store package keeps other handlers of market
                        // URIs from receiving it. If delivery fails or throws, the chain moves on
                        // to the fallback URL.
                        storeIntent.setPackage("com.android.vending");
                        opened = appLinkLauncher.deliverIntent(storeIntent);
                    } catch (Exception e) {
                        SdkLog.log(appLinkLauncher.context, "SystemApplinkDao", "Failed to Open Play Store Intent", e);
                        opened = false;
                    }
                    // Each successful step returns at once, so later fallbacks never run after a
                    // success.
                    if (opened) {
                        return;
                    }
                }
                if (!appLink.fallbackUrl.isEmpty()) {
                    String fallbackUrl = appLink.fallbackUrl.get();
                    boolean opened;
                    try {
                        opened = appLinkLauncher.deliverIntent(appLinkLauncher.createViewIntent(fallbackUrl));
                    } catch (Exception e) {
                        SdkLog.log(appLinkLauncher.context, "SystemApplinkDao", "Failed to deliver FallbackUrl Intent", e);
                        opened = false;
                    }
                    if (opened) {
                        return;
                    }
                }
                // Last resort when every link attempt failed: this app's own launch intent is
                // started as a new task, because the start does not come from an activity.
                SdkLog.log(appLinkLauncher.context, "SystemApplinkDao", "Failed app link. Falling back to opening app");
                ActivityLauncher applicationLauncher = appLinkLauncher.intentRouter;
                Intent launchIntentForPackage = applicationLauncher.context.getPackageManager()
                        .getLaunchIntentForPackage(applicationLauncher.context.getPackageName());
                // FLAG_ACTIVITY_NEW_TASK
                launchIntentForPackage.setFlags(268435456);
                appLinkLauncher.context.startActivity(launchIntentForPackage);
            }
        } else if (pendingIntent == null) {
            // When the app has receivers for the click action, it is broadcast to them inside this
            // package. Otherwise NotificationOpener handles the notification itself.
            if (ActionNames.receiverCount(context) > 0) {
                // if receivers for the notification click are registered, let them know ...
                String action = ActionNames.actionName(context, "plot.OpenNotification");
                Intent intent = new Intent(action);
                intent.setPackage(context.getPackageName());
                intent.putExtra("notification", notification);
                ServiceProvider wakeLocks = (ServiceProvider) wakeLockManager;
                int lockNumber;
                // The counter is read and incremented under the ServiceProvider's lock, so
                // concurrent clicks each get a distinct number. For example, a counter of 4 yields
                // tag Plot-4 and leaves 5.
                synchronized (wakeLocks) {
                    lockNumber = wakeLocks.lockCounter;
                    wakeLocks.lockCounter = lockNumber + 1;
                }
                // The wake lock is created and wrapped before the broadcast is sent.
                wakeLocks.new TrackedWakeLock(wakeLocks.powerManager.newWakeLock(1, "Plot-" + lockNumber), "NotificationHandler", 100, lockNumber);
                context.sendBroadcast(intent);
            } else {
                NotificationOpener.open(context, notification, settings);
            }
        } else {
            // A supplied pending intent is sent as is. A failure, such as a cancelled intent, is
            // only logged.
            try {
                pendingIntent.send();
            } catch (Exception e) {
                SdkLog.log(context, "CommonMatchingService", "Failed to send PendingIntent.", e);
            }
        }
    }

    /**
     * Location callback for a click. The location outcome is recorded under the click's context,
     * then the retain taken before requestLocation is released.
     */
    private void logTriggerForeground(Option<Trigger> triggerOption, Option codeOption) {
        eventLogger.recordLocation(new Date(), codeOption, triggerOption);
        wakeLockHelper.releaseContext(triggerOption);
    }

    /**
     * Builds the OpenedNotification or SentNotification intent, limited to this package, and
     * dispatches it with the receiver class looked up for the same action. The callback may be
     * null.
     */
    public final void broadcastNotificationEvent(SentNotification notification, boolean opened, Option<Trigger> triggerOption, IntentCallback callback) {
        String action = opened ? ActionNames.actionName(context, "plot.OpenedNotification") : ActionNames.actionName(context, "plot.SentNotification");

        Intent notificationIntent = new Intent(action);
        notificationIntent.setPackage(context.getPackageName());
        notificationIntent.putExtra("notification", notification);

        IntentDispatcher.dispatch("CommonMatchingService", callback, notificationIntent, AppInfoProvider.findSingleReceiverClass(opened ? "plot.OpenedNotification" : "plot.SentNotification", triggerOption, ((AppInfoProvider) activityResolver).context), context);
    }

    /**
     * These four action strings are the only ones handleIntent acts on, and any other action falls
     * through without effect.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList(
                "com.calravik.internal.showNotifications",
                "com.calravik.internal.markGeotriggersHandled",
                "com.calravik.internal.clicked",
                "com.calravik.internal.openUriReceiver");
    }

    /**
     * Routes the four actions from getActions. The two answer actions finish work that
     * handleMatches batched, the click action runs handleClick, and the open action goes straight
     * to NotificationOpener.
     */
    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
        final String action = intent.getAction();

        // This is the filter receiver's answer: notificationsSelected is what the app chose to
        // show, and notificationsAll is everything that was offered.
        if ("com.calravik.internal.showNotifications".equals(action)) {
            List<FilterableNotification> notificationsSelected = intent.getParcelableArrayListExtra("notificationsSelected");
            List<FilterableNotification> notificationsAll = intent.getParcelableArrayListExtra("notificationsAll");

            Option<Trigger> triggerOption = wakeLockHelper.getContextForIntent(intent);
            Map<Integer, FilterableNotification> selectedMap;
            // Disabled selections are left out of the map, so they are neither looked up nor
            // shown. The immutable empty map is used only when the selection is empty, in which
            // case the loop adds nothing.
            if (notificationsSelected.isEmpty()) {
                selectedMap = Collections.emptyMap();
            } else {
                selectedMap = new HashMap<>(notificationsSelected.size());
            }
            for (FilterableNotification notification : notificationsSelected) {
                if (notification.disabled) {
                    continue;
                }
                selectedMap.put(notification.getInternalId(), notification);
            }

            // Stored events are found by internal id and rechecked for cooldown, because time has
            // passed since handleMatches. Each one still clear is shown using the app's returned
            // notification, with no landing-page or app-link handling.
            Collection<GeofenceEvent> matchedNotifications = ((NotificationMatchStore) matchDao).findMatches(selectedMap.keySet());
            for (GeofenceEvent geofenceEvent : matchedNotifications) {
                if (isInCooldown(geofenceEvent)) {
                    if (SdkLog.debugEnabled) {
                        SdkLog.log(context, triggerOption, "CommonMatchingService", "Not showing notification %s, because of cooldown period.", geofenceEvent.getId());
                    }
                    continue;
                }
                FilterableNotification filterableNotification = selectedMap.get(Integer.valueOf(geofenceEvent.internalId));
                showNotification(filterableNotification, geofenceEvent.cooldowns, geofenceEvent.trackingIds, false, false, null, triggerOption);
            }

            // In debug runs, every offered notification whose event was not shown, because it was
            // not selected, was disabled or was not matched, gets the REJECTED_NOTIFICATION_FILTER
            // reason. Events skipped for cooldown were in matchedNotifications, so they are not
            // marked here.
            MatchRunState matchRunState = (MatchRunState) cooldownLogger;
            if (matchRunState.enabled) {
                ArrayList<Integer> allIds = new ArrayList<>();
                for (FilterableNotification notification : notificationsAll) {
                    allIds.add(Integer.valueOf(notification.getInternalId()));
                }
                for (GeofenceEvent geofenceEvent : ((NotificationMatchStore) matchRunState.config).findMatches(allIds)) {
                    if (!matchedNotifications.contains(geofenceEvent)) {
                        matchRunState.updateReason(geofenceEvent.getId(), DebugMessage.REJECTED_NOTIFICATION_FILTER.message);
                    }
                }
            }

            // Only selected, non-disabled notifications have their matched flag cleared. The rest
            // stay flagged, and with an empty selection nothing is cleared.
            if (!notificationsSelected.isEmpty()) {
                Set<Integer> internalIds = new HashSet<>(notificationsAll.size());
                for (FilterableNotification notification : notificationsAll) {
                    // Only selected notifications that are not disabled are marked as no longer matched.
                    if (notificationsSelected.contains(notification)) {
                        if (!notification.disabled) {
                            internalIds.add(notification.getInternalId());
                        }
                    }
                }
                ((NotificationMatchStore) matchDao).markMatched(internalIds, false);
            }

            // This releases the context retained in handleMatches before this batch was
            // dispatched.
            wakeLockHelper.releaseContext(triggerOption);

            if (!((PreferenceStore) settings).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
                return;
            }

            // Region types come from the offered notifications. Strings other than the three known
            // ones add nothing, so no finishMatchRun runs for them.
            Set<RegionType> regionTypes = new HashSet<>();
            for (FilterableNotification notification : notificationsAll) {
                switch (notification.getRegionType()) {
                    case "geofence":
                        regionTypes.add(RegionType.GEOFENCE);
                        break;
                    case "beacon":
                        regionTypes.add(RegionType.BEACON);
                        break;
                    case "external":
                        regionTypes.add(RegionType.EXTERNAL);
                        break;
                }
            }
            for (RegionType type : regionTypes) {
                ((MatchRunState) cooldownLogger).finishMatchRun(type);
            }

        } else if ("com.calravik.internal.markGeotriggersHandled".equals(action)) {
            // Unlike notifications, selected geotriggers are not filtered by disabled for lookup
            // and are not rechecked for cooldown; each matched one is handled directly.
            List<Geotrigger> geotriggersSelected = intent.getParcelableArrayListExtra("geotriggersHandled");
            List<Geotrigger> geotriggersAll = intent.getParcelableArrayListExtra("geotriggersAll");

            Option<Trigger> triggerOption = wakeLockHelper.getContextForIntent(intent);
            Map<Integer, Geotrigger> selectedMap = new HashMap<>(geotriggersSelected.size());
            for (Geotrigger notification : geotriggersSelected) {
                selectedMap.put(notification.getInternalId(), notification);
            }

            Collection<GeofenceEvent> matchedNotifications = ((NotificationMatchStore) matchDao).findMatches(selectedMap.keySet());
            for (GeofenceEvent geofenceEvent : matchedNotifications) {
                Geotrigger geotrigger = selectedMap.get(Integer.valueOf(geofenceEvent.internalId));
                handleGeotrigger(geotrigger, geofenceEvent.cooldowns, geofenceEvent.trackingIds, triggerOption);
            }

            // The matched flag is cleared only for selected geotriggers that are not disabled,
            // then the context retained in handleMatches is released.
            if (!geotriggersSelected.isEmpty()) {
                Set<Integer> internalIds = new HashSet<>(geotriggersAll.size());
                for (Geotrigger geotrigger : geotriggersAll) {
                    // Only selected geotriggers that are not disabled are marked as no longer matched.
                    if (geotriggersSelected.contains(geotrigger)) {
                        if (!geotrigger.disabled) {
                            internalIds.add(geotrigger.getInternalId());
                        }
                    }
                }

                ((NotificationMatchStore) matchDao).markMatched(internalIds, false);
            }
            wakeLockHelper.releaseContext(triggerOption);
        } else if ("com.calravik.internal.clicked".equals(action)) {
            // Click extras are passed straight on. The booleans default to false, so a plain click
            // follows the pending-intent or OpenNotification path in handleClick.
            FilterableNotification notification = (FilterableNotification) intent.getParcelableExtra("notification");
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("pendingIntent");
            boolean isLandingPage = intent.getBooleanExtra("isLandingPage", false);
            boolean isAppLink = intent.getBooleanExtra("isAppLink", false);
            handleClick(notification, pendingIntent, isLandingPage, isAppLink);
        } else if ("com.calravik.internal.openUriReceiver".equals(action)) {
            // Opens the notification without any of the click bookkeeping in handleClick.
            FilterableNotification notification = (FilterableNotification) intent.getParcelableExtra("notification");
            NotificationOpener.open(context, notification, settings);
        }
    }

    /**
     * Syncs the dwelling table with the current events of one region type and returns those events
     * whose ids getIds reports for the current time. New ids get an expiry of now plus
     * dwellingMinutes, and ids no longer present are deleted. For example, stored {A,B} with
     * events {B,C} adds C, deletes A and keeps B's existing expiry.
     */
    public Set<GeofenceEvent> updateDwellingNotifications(Set<GeofenceEvent> events, RegionType regionType) {
        Set<String> storedNotifications = ((DwellingTable) dwellingDao).getIds((Date) null, regionType);
        Set<String> notificationsToRemove = new HashSet<>(storedNotifications);
        Set<GeofenceEvent> notificationsToAdd = new HashSet<>();
        // An id already stored keeps its original expiry, so repeated runs do not push the dwell
        // time forward.
        for (GeofenceEvent event : events) {
            if (storedNotifications.contains(event.getId())) {
                notificationsToRemove.remove(event.getId());
            } else {
                notificationsToAdd.add(event);
            }
        }

        DwellingTable dwellingTable = (DwellingTable) dwellingDao;
        SQLiteDatabase database = dwellingTable.databaseHelper.getDatabase();
        // Expiry is computed per event from the table's clock. An event with 0 dwelling minutes
        // gets an expiry of now.
        for (GeofenceEvent event : (HashSet<GeofenceEvent>) (HashSet) CollectionUtils.toSet(notificationsToAdd)) {
            Calendar calendar = dwellingTable.clock.utcCalendar();
            calendar.add(Calendar.MINUTE, event.dwellingMinutes);
            Date expires = calendar.getTime();
            ContentValues values = new ContentValues();
            values.put("notification_id", event.getId());
            // Expiry is stored in whole seconds. For example, now at 1,700,000,000,000 ms plus 30
            // minutes is 1,700,001,800,000 ms, stored as 1,700,001,800.
            values.put("expires", Long.valueOf(expires.getTime() / 1000L));
            values.put("region_type", Integer.valueOf(event.getRegionType().code));
            database.insert("notification_dwelling", null, values);
        }

        // Deleting by id removes the rows for ids whose events are absent from this call.
        SQLiteDatabase removeDatabase = ((DwellingTable) dwellingDao).databaseHelper.getDatabase();
        for (String notificationId : notificationsToRemove) {
            removeDatabase.delete("notification_dwelling", "notification_id = ?", new String[]{notificationId});
        }

        // Collect the events whose dwelling entries are returned for the current time
        Set<String> dwellEvents = ((DwellingTable) dwellingDao).getIds(new Date(), regionType);
        Set<GeofenceEvent> filteredEvents = new HashSet<>();
        // Stored ids are mapped back to event objects by id, and the first match wins. The result
        // holds only events passed in, even if the table has other ids.
        for (String event : dwellEvents) {
            for (GeofenceEvent geofenceEvent : events) {
                if (geofenceEvent.getId().equals(event)) {
                    filteredEvents.add(geofenceEvent);
                    break;
                }
            }
        }

        MatchRunState matchRunState = (MatchRunState) cooldownLogger;
        // In debug runs, events that still wait to dwell get the DWELL_SCHEDULED reason with their
        // stored expiry. These are events present in the table but not among the ids returned for
        // the current time.
        if (matchRunState.enabled) {
            DwellingTable debugDwellingTable = (DwellingTable) matchRunState.regionStore;
            Set<DwellingEntry> dwellingEntries = new HashSet<>();
            try (Cursor cursor = debugDwellingTable.databaseHelper.getDatabase()
                    .query("notification_dwelling", new String[]{"notification_id", "expires"}, debugDwellingTable.selectionFor(regionType), null, null,
                    null, null)) {
                // The cursor is closed by try-with-resources. An empty result leaves an empty set,
                // so no reasons are written.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        dwellingEntries.add(new DwellingEntry(cursor.getString(0), cursor.getLong(1)));
                        cursor.moveToNext();
                    }
                } else {
                    dwellingEntries = Collections.emptySet();
                }
            }
            for (GeofenceEvent event : events) {
                if (matchRunState.shouldNotify(event)) {
                    for (DwellingEntry entry : dwellingEntries) {
                        if (event.getId().equals(entry.notificationId) && !dwellEvents.contains(event.getId())) {
                            DebugMessage message = DebugMessage.DWELL_SCHEDULED;
                            matchRunState.updateReason(event.getId(), String.format(message.message, message.dateFormat.format(entry.expires)));
                        }
                    }
                }
            }
        }

        // The returned set can be empty, for example when every current event was just added with
        // a future expiry.
        return filteredEvents;
    }
}
