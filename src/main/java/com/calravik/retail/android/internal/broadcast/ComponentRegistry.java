/*
 * Builds the SDK's background parts (storage, location provider, matching services, uploader,
 * broadcast handlers) and wires them together in one registry per process. Each getter creates its
 * object on the first call and returns the stored field after that. The constructor sets up only
 * logging, configuration and the lifecycle tracker. initializeComponents must run next, because
 * many getters read fields such as database, settingsStore, dispatcher, notificationIntents and
 * notificationMatchStore directly and do not go through a getter. Objects that answer intent
 * actions go through registerHandler, which fills cooldownByTag. getPlotInstance runs both stages
 * once and then publishes a ComponentProvider.
 */
package com.calravik.retail.android.internal.broadcast;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.PlotConfigLoader;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotInterface;
import com.calravik.retail.android.internal.background.AttributionEventHandler;
import com.calravik.retail.android.internal.background.BackgroundController;
import com.calravik.retail.android.internal.background.BackgroundMarker;
import com.calravik.retail.android.internal.background.ContextualPageObserver;
import com.calravik.retail.android.internal.background.ContextualPageService;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.background.DataUpdater;
import com.calravik.retail.android.internal.background.DatabaseReadyListener;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.background.MatchRunState;
import com.calravik.retail.android.internal.background.PageDependencies;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.background.PhoneStateReporter;
import com.calravik.retail.android.internal.background.SettingsHandler;
import com.calravik.retail.android.internal.background.TriggerInformationHandler;
import com.calravik.retail.android.internal.common.AppStateTracker;
import com.calravik.retail.android.internal.common.AppUtils;
import com.calravik.retail.android.internal.common.Guard;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.NotificationFactory;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.common.TriggerParser;
import com.calravik.retail.android.internal.contract.ConfigStore;
import com.calravik.retail.android.internal.data.EventSink;
import com.calravik.retail.android.internal.contract.ExpiringStorage;
import com.calravik.retail.android.internal.contract.LocationScanner;
import com.calravik.retail.android.internal.contract.LogExporterHolder;
import com.calravik.retail.android.internal.contract.LogListener;
import com.calravik.retail.android.internal.contract.LogListeners;
import com.calravik.retail.android.internal.contract.NetworkState;
import com.calravik.retail.android.internal.contract.NotificationIntents;
import com.calravik.retail.android.internal.contract.NotificationPresenter;
import com.calravik.retail.android.internal.contract.PreferencesHolder;
import com.calravik.retail.android.internal.contract.SettingsStorage;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.contract.TimedStorage;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.dispatch.MessageHandler;
import com.calravik.retail.android.internal.fallback.FallbackModule;
import com.calravik.retail.android.internal.geofencematch.BeaconMatchService;
import com.calravik.retail.android.internal.geofencematch.ExternalRegionHandler;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatcher;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.geofencematch.HeartbeatReporter;
import com.calravik.retail.android.internal.geofencematch.FallbackSettings;
import com.calravik.retail.android.internal.geofencematch.CommonMatchingService;
import com.calravik.retail.android.internal.geofencematch.TriggerMatcher;
import com.calravik.retail.android.internal.geofencematch.BeaconMatcher;
import com.calravik.retail.android.internal.hms.MonitoringServiceFactory;
import com.calravik.retail.android.internal.http.EventUploader;
import com.calravik.retail.android.internal.http.HttpClient;
import com.calravik.retail.android.internal.http.UrlConnectionHttpClient;
import com.calravik.retail.android.internal.listener.EventListener;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.BeaconMonitor;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.location.CachingLocationDao;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.location.LocationProvider;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.location.LocationServicesChecker;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.TriggerHandler;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerListener;
import com.calravik.retail.android.internal.logging.EventCallback;
import com.calravik.retail.android.internal.logging.LogExporter;
import com.calravik.retail.android.internal.navigation.ActivityLauncher;
import com.calravik.retail.android.internal.navigation.LauncherContext;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AppInfoProvider;
import com.calravik.retail.android.internal.platform.AppLinkLauncher;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.LogcatLogger;
import com.calravik.retail.android.internal.platform.NetworkMonitorHolder;
import com.calravik.retail.android.internal.platform.NotificationFactoryHolder;
import com.calravik.retail.android.internal.platform.NotificationIntentFactory;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.platform.StickyNotificationBuilder;
import com.calravik.retail.android.internal.platform.Token;
import com.calravik.retail.android.internal.services.CrashlyticsLogger;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.services.PlayServicesFramework;
import com.calravik.retail.android.internal.storage.BeaconStorage;
import com.calravik.retail.android.internal.storage.CampaignTable;
import com.calravik.retail.android.internal.storage.ConfigStoreDao;
import com.calravik.retail.android.internal.storage.ConfigTable;
import com.calravik.retail.android.internal.storage.CooldownTable;
import com.calravik.retail.android.internal.storage.CustomRegionFieldsMigration;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.DatabaseLogger;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.ExpiringStore;
import com.calravik.retail.android.internal.storage.GeohashLegacyTable;
import com.calravik.retail.android.internal.storage.GeohashLoader;
import com.calravik.retail.android.internal.storage.GeohashTable;
import com.calravik.retail.android.internal.storage.LocationScanStore;
import com.calravik.retail.android.internal.storage.NotificationMigration;
import com.calravik.retail.android.internal.storage.NotificationStore;
import com.calravik.retail.android.internal.storage.NotificationTable;
import com.calravik.retail.android.internal.storage.PageDatabase;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.SegmentationHistoryTable;
import com.calravik.retail.android.internal.storage.SegmentationMigration;
import com.calravik.retail.android.internal.storage.SegmentationPropertyTable;
import com.calravik.retail.android.internal.storage.SentNotificationTable;
import com.calravik.retail.android.internal.storage.NotificationMatchStore;
import com.calravik.retail.android.internal.storage.TableDefinition;
import com.calravik.retail.android.internal.storage.TimespanMigration;
import com.calravik.retail.android.internal.storage.TimespanTable;
import com.calravik.retail.android.internal.storage.TriggerPropertiesMigration;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Creates the SDK's components lazily and wires them together; one instance per process.
 */
public final class ComponentRegistry {
    /**
     * The process-wide registry. Only initialize assigns it, while it holds instanceLock.
     */
    public static ComponentRegistry instance;
    /**
     * Becomes non-null only after initializeComponents has finished on instance, so it also marks
     * that the second setup stage has run.
     */
    public static volatile ComponentProvider apiInstance;
    public static PlotInterfaceFactory interfaceFactory;
    /**
     * Guards only the creation of instance. apiLock guards the separate initializeComponents
     * stage, so the two stages never share a lock.
     */
    public static final Object instanceLock = new Object();
    public static final Object apiLock = new Object();
    public PreferencesHolder preferencesHolder;
    public PhoneStateReporter phoneStateProvider;
    public LogExporterHolder logExporter;
    public EventSink eventSink;
    public PlotInterface plotInterface;
    public SettingsStorage settingsStorage;
    public AlarmScheduler alarmScheduler;
    public LocationSelector locationSelector;
    public SettingsHandler settingsHandler;
    public TriggerInformationHandler triggerInformationHandler;
    public AttributionEventHandler attributionEventHandler;
    public PageDependencies pageDependencies;
    public TriggerListener triggerListener;
    public Token token;
    public LocationProvider locationProvider;
    public EventListener eventListener;
    public GeofenceMatcher regionMatcher;
    public GeofenceMatchService geofenceMatcher;
    public TriggerController triggerController;
    public PermissionManager permissionManager;
    public NotificationFactoryHolder notificationFactoryHolder;
    public BackgroundController backgroundManager;
    public HeartbeatReporter heartbeatReporter;
    public NotificationManagerCompat notificationManagerCompat;
    public Guard guard;
    public ConfigTable configTable;
    public NetworkState networkState;
    public NotificationMatchStore notificationMatchStore;
    public SegmentationHistoryTable segmentationHistoryTable;
    public BatteryInfo batteryInfo;
    public GeohashLoader geohashLoader;
    public FallbackSettings locationTracker;
    public AppStateTracker appStateTracker;
    public Clock clock;
    public DatabaseConnection database;
    public ConfigStore configStore;
    public ContextualPageService contextualPageService;
    public Dispatcher dispatcher;
    public PageDatabase pageDatabase;
    public DeviceIdProvider deviceIdProvider;
    public NotificationStore notificationStore;
    public EventStore eventStorage;
    public MatchRunState matchRunState;
    public SettingsStore settingsStore;
    public IntentContext intentContext;
    public HttpClient httpClient;
    public ActivityLifecycleTracker activityLifecycleTracker;
    public ContextHolder contextHolder;
    public LocationRequester locationRequester;
    public LocationScanner locationScanner;
    public EventManager eventManager;
    public ContextualPageObserver pageObserver;
    public BeaconMatchService beaconService;
    public BackgroundMarker backgroundMarker;
    public TriggerMatcher triggerEvaluator;
    public NotificationIntents notificationIntents;
    public ExternalRegionHandler externalRegionHandler;
    public NotificationPresenter notificationPresenter;
    public DataUpdater dataSync;
    public ExpiringStorage expiringStorage;
    public TimedStorage timedStorage;
    public ActivityLauncher activityLauncher;
    public LauncherContext launcherContext;
    public AppLinkLauncher appLinkLauncher;
    /**
     * Maps each action string to the handler registered last for that action. registerHandler
     * fills it, and it is keyed by action rather than by handler.
     */
    public final Map<String, MessageHandler> cooldownByTag = new HashMap<>();
    /**
     * Stays None unless getBeaconMonitor takes the AltBeacon path. It then holds the single
     * BeaconMonitor that every later call on that path returns.
     */
    public Option<BeaconHandler> beaconMonitorOption = None.getInstance();
    /**
     * Holds the application context taken from whatever Context the constructor receives, so an
     * Activity passed in is not kept.
     */
    public final Context appContext;
    public LogListeners logListeners;
    /**
     * A "plot" directory under the app's files directory. The file logger in the constructor and
     * the LogExporter both write there with the ".log" suffix.
     */
    public final String storagePath;
    /**
     * Never null after construction. When loading fails, it falls back to a configuration holding
     * a placeholder token string.
     */
    public PlotConfiguration plotConfiguration;
    /**
     * Built with the app's debuggable flag, and passed by reference to most matchers and services.
     */
    public final GeofenceStore geofenceStore;

    public ComponentRegistry(Context context) {
        // Every component below gets this context, so the system services they look up belong to
        // the application.
        appContext = context.getApplicationContext();
        LogcatLogger logcatLogger = new LogcatLogger();
        ArrayList<LogListener> listeners = new ArrayList<>(3);
        listeners.add(logcatLogger);
        listeners.add(new CrashlyticsLogger());
        // From here on, log output goes to logcat and Crashlytics. The database logger joins later
        // through registerCallbacks, once the database thread is ready.
        SdkLog.setLogListeners(logListeners = new LogListeners(listeners));
        storagePath = appContext.getFilesDir() + File.separator + "plot";
        // This getClock call creates the shared clock field, which later getters reuse.
        SdkLog.setFileLogger(new EventCallback(getClock(), appContext, storagePath, ".log"));
        // loadConfiguration turns any loading error into None. For example, if the loader throws,
        // plotConfiguration still gets a configuration, so getProximityScanner can read its
        // emulator flag without a null check.
        plotConfiguration = loadConfiguration().getOrElse(new PlotConfiguration("NO TOKEN PROVIDED"));
        // Loads the configuration again. When it is missing, debug logging depends only on whether
        // this is the test-app package.
        SdkLog.setDebug(isDebugEnabled());
        geofenceStore = new GeofenceStore(AppUtils.isDebuggable(appContext));
        // Creates activityLifecycleTracker now, so getBroadcastManager later finds the field set
        // and reuses this same tracker.
        getEventCache();
    }

    /**
     * The first call builds the registry from its context. Later calls ignore their argument and
     * keep the existing instance.
     */
    public static void initialize(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ComponentRegistry(context);
            }
        }
    }

    // Adds the database logger once the database thread is ready.
    private void registerCallbacks() {
        // Runs as the DatabaseReadyListener registered in initializeComponents, so eventStorage
        // and dispatcher have been assigned before this reads them.
        LogListeners logListeners = this.logListeners;
        DatabaseLogger databaseLogger = new DatabaseLogger(eventStorage, dispatcher, getClock());
        // Copies the current listeners into a new list, adds the database logger and swaps the
        // reference. The old list object is left unchanged.
        ArrayList listeners = new ArrayList<>(logListeners.listeners);
        listeners.add(databaseLogger);
        logListeners.listeners = listeners;
    }

    /**
     * An action claimed by two handlers goes to the one registered later. A handler that returns
     * no actions adds nothing to the map.
     */
    public final void registerHandler(MessageHandler handler) {
        for (String handlerTag : handler.getActions()) {
            cooldownByTag.put(handlerTag, handler);
        }
    }

    /**
     * Creates the BeaconMatchService once. This is tangled with getGeofenceEngine: each calls the
     * other while the engine is being built.
     */
    public final BeaconMatchService getTriggerManager() {
        if (beaconService == null) {
            Option<BeaconHandler> beaconHandler = getBeaconMonitor();
            SettingsStore serviceSettings = settingsStore;
            // The marker is set before getGeofenceEngine runs, so the nested getTriggerManager
            // call inside that engine skips this block and goes straight to creating the service.
            if (backgroundMarker == null) {
                NotificationMatchStore markerSettings = notificationMatchStore;
                NotificationIntents markerIntents = notificationIntents;
                ContextualPageObserver markerObserver = getSyncManager();
                Context markerContext = appContext;
                ContextualPageTarget markerPageTarget = getGeofenceStore();
                GeofenceStore markerGeofenceStore = geofenceStore;
                MatchRunState markerRunState = getSettingsStore();
                backgroundMarker = new BeaconMatcher(markerSettings, markerIntents, markerObserver, markerContext,
                        markerPageTarget, markerGeofenceStore, markerRunState);
                // Trace on a first run: beaconService is null, BeaconMatcher is built, and
                // getGeofenceEngine builds the engine. The engine's listener list calls
                // getTriggerManager, which now creates beaconService. Back here the field is
                // non-null, so it is stored on the engine and returned, and no second service is
                // made.
                GeofenceMatchService engine = getGeofenceEngine();
                BeaconMatchService currentService = beaconService;
                engine.beaconService = currentService;
                if (currentService != null) {
                    return currentService;
                }
            }
            // Reached when the marker already existed, or when the nested engine call did not
            // create the service. The service is then built from the current fields.
            BackgroundMarker marker = backgroundMarker;
            LocationRequester requester = getEventSource();
            Context serviceContext = appContext;
            IntentContext retryContext = getRetryScheduler();
            ContextualPageTarget pageTarget = getGeofenceStore();
            beaconService = new BeaconMatchService(beaconHandler, serviceSettings, marker, requester, serviceContext,
                    retryContext, pageTarget);
            // Only an existing beacon handler gets the service as its listener. With None, nothing
            // is attached here.
            if (!beaconHandler.isEmpty()) {
                beaconHandler.get().setListener(beaconService);
            }
        }
        return beaconService;
    }

    public final Option<BeaconHandler> getBeaconMonitor() {
        // Reloads the configuration on every call. A missing configuration turns both beacon flags
        // off.
        Option<PlotConfiguration> configuration = loadConfiguration();
        // AltBeacon is only used when enabled and the library is on the classpath.
        boolean altBeaconEnabled;
        if (!configuration.isEmpty() && configuration.get().isAltBeaconMonitoringEnabled()) {
            boolean altBeaconAvailable = false;
            try {
                // Checks for the AltBeacon library by loading one of its classes by name.
                // ClassNotFoundException means the library is absent, so AltBeacon stays off even
                // when the configuration turns it on.
                Class.forName("org.altbeacon.beacon.BeaconManager");
                altBeaconAvailable = true;
            } catch (ClassNotFoundException e) {
            }
            altBeaconEnabled = altBeaconAvailable;
        } else {
            altBeaconEnabled = false;
        }
        // Only read when the BeaconMonitor is first created. A later configuration change does not
        // affect the cached monitor.
        boolean beaconScanningForegroundServiceEnabled = !configuration.isEmpty()
                && configuration.get().isBeaconScanningForegroundServiceEnabled();
        if (altBeaconEnabled) {
            // The monitor is built once and kept in beaconMonitorOption. It takes the shared
            // settingsStore and dispatcher, so it needs initializeComponents to have run.
            if (beaconMonitorOption.isEmpty()) {
                beaconMonitorOption = new Some<>(new BeaconMonitor(appContext, getPermissionChecker(),
                        ServiceRegistryHolder.getServiceRegistry(appContext), settingsStore, dispatcher,
                        getNotificationManager(), beaconScanningForegroundServiceEnabled));
            }
            return beaconMonitorOption;
        }
        // Without AltBeacon, the active location provider decides. Its answer is not cached here,
        // so each call asks again.
        return getProximityScanner().findCurrentRegion();
    }

    /**
     * A single clock shared by every component. The constructor creates it first.
     */
    public final Clock getClock() {
        if (clock == null) {
            clock = new Clock();
        }
        return clock;
    }

    /**
     * Returns the ContextualPageService. Java evaluates arguments from left to right, so
     * getRetryScheduler, which calls getGeofenceRepository, runs before the eventManager field is
     * read, and that field is therefore already set.
     */
    public final ContextualPageTarget getGeofenceStore() {
        if (contextualPageService == null) {
            registerHandler(contextualPageService = new ContextualPageService(appContext, pageDatabase, getClock(), 900,
                    getRetryScheduler(), eventManager));
        }
        return contextualPageService;
    }

    /**
     * Chooses one location framework, builds it once and registers its handlers. It reads
     * notificationMatchStore, locationScanner, configStore and notificationIntents as fields, so
     * initializeComponents must assign them before the first call.
     */
    public final LocationProvider getProximityScanner() {
        if (locationProvider == null) {
            Context checkerContext = appContext;
            Clock checkerClock = getClock();
            if (alarmScheduler == null) {
                // "alarm" is the name behind Context.ALARM_SERVICE.
                AlarmManager alarmManager = (AlarmManager) appContext.getSystemService("alarm");
                Clock alarmClock = getClock();
                alarmScheduler = new AlarmScheduler(alarmManager, alarmClock);
            }
            AlarmScheduler scheduler = alarmScheduler;
            ContextHolder holder = getNotificationChannel();
            SettingsStore checkerSettings = settingsStore;
            Dispatcher checkerDispatcher = dispatcher;
            // Emulator testing replaces 180000 with Integer.MAX_VALUE. This only takes effect if
            // locationSelector is created here, since an existing selector keeps its value.
            int scanInterval = plotConfiguration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;
            if (locationSelector == null) {
                Clock selectorClock = getClock();
                locationSelector = new LocationSelector(selectorClock, false, 100, scanInterval);
            }
            LocationSelector selector = locationSelector;
            if (locationTracker == null) {
                Context trackerContext = appContext;
                LocationScanner scanner = locationScanner;
                NotificationMatchStore trackerSettings = notificationMatchStore;
                BatteryInfo trackerBatteryInfo = getBatteryInfo();
                ConfigStore trackerConfigStore = configStore;
                Clock trackerClock = getClock();
                NotificationIntents trackerIntents = notificationIntents;
                // Built once and kept in locationTracker. The fallback branch below passes the
                // checker's motionTracker field to FallbackModule.
                locationTracker = new FallbackSettings(trackerContext, scanner, trackerSettings, trackerBatteryInfo,
                        trackerConfigStore, trackerClock, trackerIntents, 5000, 600000, 50.0, 2000.0, 1.5);
            }
            FallbackSettings tracker = locationTracker;
            PermissionManager permissions = getPermissionChecker();
            GeofenceStore store = geofenceStore;
            IntentContext retryContext = getRetryScheduler();
            BatteryInfo battery = getBatteryInfo();
            EventManager events = getGeofenceRepository();
            // The checker tests which framework is available, and its fields then carry the shared
            // values into the chosen provider's constructor.
            LocationServicesChecker checker = new LocationServicesChecker(checkerContext, checkerClock, scheduler,
                    holder, checkerSettings, checkerDispatcher, selector, tracker, permissions, store, retryContext,
                    battery, events, false, 15, 2000);
            Option<PlotConfiguration> configuration = loadConfiguration();
            // A missing configuration counts as no fallback. For example, with fallback off and
            // Play Services present, PlayServicesFramework is used. With fallback off and HMS
            // present, MonitoringServiceFactory is used. With fallback on, FallbackModule is used
            // even when Play Services are installed.
            boolean fallbackModeEnabled = !configuration.isEmpty() && configuration.get().usingFallback();
            LocationProvider provider;
            if (!fallbackModeEnabled && checker.isGooglePlayServicesAvailable()) {
                SdkLog.info(checker.context, None.getInstance(), "FrameworkDetection", "Using Google Play Services");
                Context context = checker.context;
                Dispatcher providerDispatcher = checker.dataStore;
                SettingsStore providerSettings = checker.storage;
                Clock providerClock = checker.settings;
                LocationSelector providerSelector = checker.locationSelector;
                PermissionManager providerPermissions = checker.timeSource;
                IntentContext providerIntentContext = checker.executor;
                BatteryInfo providerBatteryInfo = checker.identityStore;
                EventManager providerEvents = checker.pipeline;
                int servicesLimit = checker.batchSize;
                // Only this provider takes the battery info. The HMS provider below gets the same
                // values except that one.
                provider = new PlayServicesFramework(context, providerDispatcher, providerSettings, providerClock,
                        providerSelector, store, providerPermissions, providerIntentContext, providerBatteryInfo,
                        providerEvents, servicesLimit);
            } else if (!fallbackModeEnabled && checker.isHuaweiServicesAvailable()) {
                SdkLog.info(checker.context, None.getInstance(), "FrameworkDetection", "Using HMS Services");
                Context context = checker.context;
                Dispatcher providerDispatcher = checker.dataStore;
                SettingsStore providerSettings = checker.storage;
                Clock providerClock = checker.settings;
                LocationSelector providerSelector = checker.locationSelector;
                PermissionManager providerPermissions = checker.timeSource;
                IntentContext providerIntentContext = checker.executor;
                EventManager providerEvents = checker.pipeline;
                int servicesLimit = checker.batchSize;
                provider = new MonitoringServiceFactory(context, providerDispatcher, providerSettings, providerClock,
                        providerSelector, store, providerPermissions, providerIntentContext, providerEvents,
                        servicesLimit);
            } else {
                SdkLog.warn(checker.context, "FrameworkDetection",
                        "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                Context context = checker.context;
                Clock providerClock = checker.settings;
                AlarmScheduler providerScheduler = checker.locationSettings;
                ContextHolder providerHolder = checker.sessionStore;
                SettingsStore providerSettings = checker.storage;
                LocationSelector providerSelector = checker.locationSelector;
                Dispatcher providerDispatcher = checker.dataStore;
                UpdateListener providerTracker = checker.motionTracker;
                PermissionManager providerPermissions = checker.timeSource;
                IntentContext providerIntentContext = checker.executor;
                boolean fallbackFlag = checker.backgroundEnabled;
                int fallbackLimit = checker.timeoutSeconds;
                // The fallback provider takes the alarm scheduler, context holder and tracker that
                // the other two do not use.
                provider = new FallbackModule(context, providerClock, providerScheduler, providerHolder,
                        providerSettings, providerSelector, providerDispatcher, providerTracker, providerPermissions,
                        providerIntentContext, fallbackFlag, fallbackLimit);
            }
            // Stored before its handlers are registered, so any getter called later sees this
            // provider.
            locationProvider = provider;
            // Registers each handler the provider returns for the database connection, so the
            // database field must already be open.
            for (MessageHandler locationHandler : provider.getNearbyBeacons(database)) {
                registerHandler(locationHandler);
            }
        }
        return locationProvider;
    }

    /**
     * Returns the DeviceIdProvider. It shares the token field with getSyncManager, and whichever
     * method runs first creates that token.
     */
    public final DeviceIdProvider getLocationService() {
        if (deviceIdProvider == null) {
            if (token == null) {
                token = new Token();
            }
            Token currentToken = token;
            SettingsStore settings = settingsStore;
            deviceIdProvider = new DeviceIdProvider(currentToken, settings);
        }
        return deviceIdProvider;
    }

    public final EventManager getGeofenceRepository() {
        if (eventManager == null) {
            // Reads eventStorage and settingsStore directly, so it needs initializeComponents to
            // have run. The EventManager is registered as a handler for its actions.
            registerHandler(eventManager = new EventManager(appContext, eventStorage, getLocationInfo(),
                    ServiceRegistryHolder.getServiceRegistry(appContext), settingsStore));
        }
        return eventManager;
    }

    /**
     * Loads the configuration fresh on each call, with no caching. Any Exception becomes None, so
     * callers treat a failed load the same as a missing configuration.
     */
    public final Option<PlotConfiguration> loadConfiguration() {
        try {
            PlotConfiguration config = PlotConfigLoader.load(appContext);
            return new Some<>(config);
        } catch (Exception exc) {
            return None.getInstance();
        }
    }

    /**
     * Builds the geofence matching engine once, then connects it to the trigger controller,
     * tracker, delivery session, page service and the provider's location config.
     */
    public final GeofenceMatchService getGeofenceEngine() {
        if (geofenceMatcher == null) {
            // Both of these come from the provider chosen by getProximityScanner. The listener is
            // optional and may be None.
            LocationDelivery locationDelivery = getProximityScanner().createSession(database);
            Option<LocationEventHandler> locationEventHandler = getProximityScanner().findListener();
            if (regionMatcher == null) {
                NotificationMatchStore matcherSettings = notificationMatchStore;
                NotificationIntents matcherIntents = notificationIntents;
                SettingsStore matcherSettingsStore = settingsStore;
                // pageObserver is read directly. On the initializeComponents path, getSyncManager
                // has already set it before the engine is first built.
                ContextualPageObserver matcherObserver = pageObserver;
                GeofenceStore matcherGeofenceStore = geofenceStore;
                MatchRunState matcherRunState = getSettingsStore();
                ContextualPageTarget matcherPageTarget = getGeofenceStore();
                Context matcherContext = appContext;
                regionMatcher = new GeofenceMatcher(matcherSettings, matcherIntents, matcherSettingsStore,
                        matcherObserver, 200.0F, matcherGeofenceStore, matcherRunState, matcherPageTarget,
                        matcherContext);
            }
            GeofenceMatcher matcher = regionMatcher;
            LocationRequester requester = getEventSource();
            // The controller comes from the provider's getEventSink. PageDependencies shares the
            // same controller, and the composite trigger listener below is attached to it.
            if (triggerController == null) {
                triggerController = getProximityScanner().getEventSink();
            }
            TriggerController controller = triggerController;
            NotificationIntents intents = notificationIntents;
            if (pageDependencies == null) {
                Clock dependencyClock = getClock();
                if (triggerController == null) {
                    triggerController = getProximityScanner().getEventSink();
                }
                TriggerController dependencyController = triggerController;
                pageDependencies = new PageDependencies(dependencyClock, dependencyController, notificationIntents);
            }
            PageDependencies dependencies = pageDependencies;
            // Calls getDataSync, so the uploader and network monitor are created here if they do
            // not exist yet.
            DataUpdater sync = getDataSync();
            SettingsStore settings = settingsStore;
            Clock engineClock = getClock();
            EventManager events = getGeofenceRepository();
            LocationScanner scanner = locationScanner;
            DeviceIdProvider idProvider = getLocationService();
            SignificantLocationTrigger beaconScanner = getProximityScanner().createTracker(database);
            PermissionManager permissions = getPermissionChecker();
            Dispatcher engineDispatcher = dispatcher;
            Context engineContext = appContext;
            GeofenceStore store = geofenceStore;
            MatchRunState runState = matchRunState;
            IntentContext retryContext = getRetryScheduler();
            TriggerHandler regionMonitor = getProximityScanner().getLocationConfig();
            ContextualPageTarget pageTarget = getGeofenceStore();
            // The field is assigned inside the registerHandler argument, before the listener list
            // below calls getTriggerManager and getGeofenceEngine. Those nested calls find the
            // engine already built and return it rather than building a second one.
            registerHandler(geofenceMatcher = new GeofenceMatchService(matcher, locationDelivery, requester, controller,
                    intents, dependencies, sync, settings, engineClock, events, scanner, locationEventHandler,
                    idProvider, beaconScanner, permissions, engineDispatcher, engineContext, 5000, 5000, store,
                    runState, retryContext, regionMonitor, pageTarget));
            // An existing location event handler receives the engine so it can deliver events to
            // it.
            if (!locationEventHandler.isEmpty()) {
                locationEventHandler.get().handleEvent(geofenceMatcher);
            }
            TriggerController listenerController = triggerController;
            // Triggers are forwarded to the beacon service, the geofence engine and the heartbeat reporter.
            if (triggerListener == null) {
                // Triggers are passed in order to the beacon service, this engine and the
                // heartbeat reporter. The composite is built once and reused.
                TriggerListener[] listeners = new TriggerListener[3];
                listeners[0] = getTriggerManager();
                listeners[1] = getGeofenceEngine();
                if (heartbeatReporter == null) {
                    EventManager reporterEvents = getGeofenceRepository();
                    Clock reporterClock = getClock();
                    if (notificationManagerCompat == null) {
                        try {
                            // If NotificationManagerCompat.from throws, the error is logged and
                            // the field stays null. HeartbeatReporter then receives null.
                            notificationManagerCompat = NotificationManagerCompat.from(appContext);
                        } catch (Exception e) {
                            Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", e);
                        }
                    }
                    NotificationManagerCompat compat = notificationManagerCompat;
                    SettingsStore reporterSettings = settingsStore;
                    // Reads locationProvider directly. The getProximityScanner calls earlier in
                    // this method have already set it.
                    LocationAccuracyProvider locationStatus = locationProvider.getTimeSource();
                    Context reporterContext = appContext;
                    heartbeatReporter = new HeartbeatReporter(reporterEvents, reporterClock, compat, reporterSettings,
                            locationStatus, reporterContext);
                }
                listeners[2] = heartbeatReporter;
                List list = Arrays.asList(listeners);
                triggerListener = new TriggerListener.CompositeTriggerListener(list);
            }
            // Attaches the composite listener to the controller each time the engine is built.
            listenerController.listener = triggerListener;
            SignificantLocationTrigger listeningScanner = getProximityScanner().createTracker(database);
            GeofenceMatchService engine = geofenceMatcher;
            // The provider's tracker sends its location results into the engine.
            listeningScanner.locationSink = engine;
            locationDelivery.registerToken(geofenceMatcher);
            ContextualPageService pageService = contextualPageService;
            GeofenceMatchService pageMatcher = geofenceMatcher;
            // contextualPageService is non-null here because getGeofenceStore ran a few lines
            // above. The page service now holds the engine as its geofence service.
            pageService.geofenceService = new Some<>(pageMatcher);
            // The engine also becomes the trigger handler of the provider's location config.
            getProximityScanner().getLocationConfig().handleTrigger(geofenceMatcher);
        }
        return geofenceMatcher;
    }

    public final LocationRequester getEventSource() {
        if (locationRequester == null) {
            // Wraps the provider's requester in CachingLocationDao. If the raw requester is also a
            // MessageHandler, it is registered for its own actions, but callers get only the
            // wrapper.
            LocationRequester proximityScanner = getProximityScanner().getLocationRequester();
            if (proximityScanner instanceof MessageHandler) {
                registerHandler((MessageHandler) proximityScanner);
            }
            locationRequester = new CachingLocationDao(getClock(), proximityScanner, settingsStore, appContext);
        }
        return locationRequester;
    }

    /**
     * Reads notificationMatchStore, notificationIntents, expiringStorage, timedStorage, configStore and
     * segmentationHistoryTable as fields. initializeComponents() sets them before its first call
     * here.
     */
    public final ContextualPageObserver getSyncManager() {
        if (pageObserver == null) {
            // Uses the same token field as getLocationService, so both share one Token.
            if (token == null) {
                token = new Token();
            }
            Token matcherToken = token;
            NotificationMatchStore matcherSettings = notificationMatchStore;
            NotificationIntents matcherIntents = notificationIntents;
            ExpiringStorage matcherExpiringStorage = expiringStorage;
            TimedStorage matcherTimedStorage = timedStorage;
            // launcherContext and appLinkLauncher share one ActivityLauncher, created by whichever
            // of these two blocks runs first.
            if (launcherContext == null) {
                if (activityLauncher == null) {
                    Context context = appContext;
                    SettingsStore settings = settingsStore;
                    activityLauncher = new ActivityLauncher(context, settings);
                }
                ActivityLauncher launcher = activityLauncher;
                Context context = appContext;
                launcherContext = new LauncherContext(launcher, context);
            }
            LauncherContext matcherLauncherContext = launcherContext;
            if (appLinkLauncher == null) {
                Context context = appContext;
                if (activityLauncher == null) {
                    SettingsStore settings = settingsStore;
                    activityLauncher = new ActivityLauncher(context, settings);
                }
                ActivityLauncher launcher = activityLauncher;
                appLinkLauncher = new AppLinkLauncher(context, launcher);
            }
            AppLinkLauncher matcherAppLinkLauncher = appLinkLauncher;
            if (notificationPresenter == null) {
                // "notification" is the name behind Context.NOTIFICATION_SERVICE. The presenter
                // shows notifications through it on the shared channel holder.
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService("notification");
                Context context = appContext;
                ContextHolder holder = getNotificationChannel();
                NotificationFactory factory = FilterableNotification.FACTORY;
                notificationPresenter = new NotificationIntentFactory(context, notificationManager, holder, factory);
            }
            NotificationPresenter presenter = notificationPresenter;
            Clock matcherClock = getClock();
            SettingsStore matcherSettingsStore = settingsStore;
            EventManager matcherEvents = getGeofenceRepository();
            PreferencesHolder matcherPreferences = getLocationInfo();
            ConfigStore matcherConfigStore = configStore;
            NotificationFactory notificationFactory = FilterableNotification.FACTORY;
            TriggerParser triggerParser = Geotrigger.PARSER;
            Logger serviceRegistry = ServiceRegistryHolder.getServiceRegistry(appContext);
            Context matcherContext = appContext;
            SegmentationHistoryTable historyTable = segmentationHistoryTable;
            MatchRunState runState = getSettingsStore();
            IntentContext retryContext = getRetryScheduler();
            // getEventSource can trigger getProximityScanner, which reads notificationMatchStore.
            // initializeComponents assigns that field before this method first runs.
            LocationRequester requester = getEventSource();
            CommonMatchingService triggerMatcher = new CommonMatchingService(matcherToken, matcherSettings, matcherIntents,
                    matcherExpiringStorage, matcherTimedStorage, matcherLauncherContext, matcherAppLinkLauncher,
                    presenter, matcherClock, matcherSettingsStore, matcherEvents, matcherPreferences,
                    matcherConfigStore, notificationFactory, triggerParser, serviceRegistry, matcherContext,
                    historyTable, runState, retryContext, requester);
            // Stored as pageObserver before registration, so the matcher is both the page observer
            // and the handler for its actions.
            pageObserver = triggerMatcher;
            registerHandler(triggerMatcher);
        }
        return pageObserver;
    }

    public final DataUpdater getDataSync() {
        if (dataSync == null) {
            // Evaluated first. It may create the AltBeacon monitor, and it records only whether
            // any beacon handler is available.
            boolean beaconHandlerAvailable = !getBeaconMonitor().isEmpty();
            Dispatcher updaterDispatcher = dispatcher;
            EventManager updaterEvents = getGeofenceRepository();
            if (eventSink == null) {
                // The HTTP client and event uploader are created once and reused. The uploader
                // takes the device id provider and settings store to build its requests.
                if (httpClient == null) {
                    Context context = appContext;
                    GeofenceStore store = geofenceStore;
                    httpClient = new UrlConnectionHttpClient(context, 20, 10, "3.16.0", "ExampleVendor", store);
                }
                HttpClient client = httpClient;
                Clock uploaderClock = getClock();
                DeviceIdProvider idProvider = getLocationService();
                GeofenceStore store = geofenceStore;
                SettingsStore settings = settingsStore;
                eventSink = new EventUploader(client, uploaderClock, idProvider,
                        "https://client-api.vendor.example/v2/client", store, settings);
            }
            EventSink sink = eventSink;
            Clock updaterClock = getClock();
            SettingsStore updaterSettings = settingsStore;
            ConfigTable updaterConfigTable = configTable;
            GeohashLoader updaterGeohashLoader = geohashLoader;
            // Creates the BackgroundController, and registers it as a handler, if it does not
            // exist yet.
            BackgroundController manager = getBroadcastManager();
            if (guard == null) {
                guard = new Guard.Default();
            }
            Guard updaterGuard = guard;
            Context updaterContext = appContext;
            BatteryInfo updaterBatteryInfo = getBatteryInfo();
            // The first creation of network state registers a callback for a default
            // NetworkRequest with ConnectivityManager. Later calls reuse the holder without
            // registering again.
            if (networkState == null) {
                Context monitorContext = appContext;
                NetworkMonitorHolder networkMonitorHolder = new NetworkMonitorHolder(monitorContext);
                networkState = networkMonitorHolder;
                ((ConnectivityManager) monitorContext.getSystemService("connectivity"))
                        .registerNetworkCallback(new NetworkRequest.Builder().build(), networkMonitorHolder.networkMonitor);
            }
            NetworkState updaterNetworkState = networkState;
            GeofenceStore store = geofenceStore;
            MatchRunState runState = getSettingsStore();
            dataSync = new DataUpdater(updaterDispatcher, updaterEvents, sink, updaterClock, updaterSettings,
                    updaterConfigTable, updaterGeohashLoader, manager, updaterGuard, beaconHandlerAvailable, 300, 7200,
                    180, 0.7F, 100, 30, updaterContext, updaterBatteryInfo, updaterNetworkState, store, runState);
        }
        return dataSync;
    }

    /**
     * Returns the MatchRunState. Its debug flag is true when the configuration turns debug on or
     * when the app is debuggable.
     */
    public final MatchRunState getSettingsStore() {
        if (matchRunState == null) {
            MatchRunState runState;
            // Reads notificationStore, settingsStore, notificationMatchStore, timedStorage and
            // dispatcher directly. All of them are assigned in initializeComponents.
            runState = new MatchRunState(notificationStore, settingsStore, notificationMatchStore, timedStorage, getClock(),
                    dispatcher, appContext, notificationIntents,
                    isDebugEnabled() || AppUtils.isDebuggable(appContext));
            matchRunState = runState;
        }
        return matchRunState;
    }

    public final ContextHolder getNotificationChannel() {
        if (contextHolder == null) {
            contextHolder = new ContextHolder(appContext);
        }
        return contextHolder;
    }

    public final PreferencesHolder getLocationInfo() {
        if (preferencesHolder == null) {
            // appContext is already the application context, so calling getApplicationContext
            // again returns the same object.
            preferencesHolder = new AppInfoProvider(appContext.getApplicationContext());
        }
        return preferencesHolder;
    }

    public final IntentContext getRetryScheduler() {
        if (intentContext == null) {
            // Creating the retry scheduler also makes sure the EventManager exists, because it
            // passes getGeofenceRepository.
            intentContext = new PlotContextRegistry(getClock(), getGeofenceRepository(), appContext, 180000);
        }
        return intentContext;
    }

    public final PermissionManager getPermissionChecker() {
        if (permissionManager == null) {
            permissionManager = new PermissionChecker(appContext);
        }
        return permissionManager;
    }

    public final SettingsStorage getPreferences() {
        if (settingsStorage == null) {
            // Uses the "_plotSettings" name, the same name initializeComponents passes to
            // PreferenceStore alongside this storage.
            settingsStorage = new PreferencesStore(appContext, "_plotSettings");
        }
        return settingsStorage;
    }

    public final NotificationFactoryHolder getNotificationManager() {
        if (notificationFactoryHolder == null) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService("notification");
            // Produces sticky notifications on the shared channel holder. BeaconMonitor,
            // SettingsHandler and BackgroundController all receive this one instance.
            notificationFactoryHolder = new StickyNotificationBuilder(appContext, getNotificationChannel(), notificationManager);
        }
        return notificationFactoryHolder;
    }

    public final BackgroundController getBroadcastManager() {
        if (backgroundManager == null) {
            Context controllerContext = appContext;
            NotificationFactoryHolder notificationManager = getNotificationManager();
            Dispatcher controllerDispatcher = dispatcher;
            SettingsStorage preferences = getPreferences();
            SettingsStore settings = settingsStore;
            // The constructor already created the tracker through getEventCache, so this branch
            // finds the field set and reuses that tracker.
            if (activityLifecycleTracker == null) {
                Context trackerContext = appContext;
                activityLifecycleTracker = new ActivityLifecycleTracker(trackerContext);
            }
            ActivityLifecycleTracker lifecycleTracker = activityLifecycleTracker;
            BackgroundController backgroundController = new BackgroundController(controllerContext,
                    notificationManager, controllerDispatcher, preferences, settings, lifecycleTracker);
            backgroundManager = backgroundController;
            // Registered so that intents carrying its actions reach the background controller.
            registerHandler(backgroundController);
        }
        return backgroundManager;
    }

    public final void initializeComponents() {
        Context databaseContext = appContext;
        // The database comes first because almost every store below takes it.
        DatabaseConnection connection = database = new DatabaseConnection(databaseContext, "_plot", 30, false);
        SettingsStorage preferences = getPreferences();
        // The settings store combines the database with the "_plotSettings" preferences from
        // getPreferences.
        settingsStore = new PreferenceStore(connection, preferences, appContext, "_plotSettings");
        eventStorage = new EventStore(database, 30, 2000);
        expiringStorage = new ExpiringStore(database, 600L);
        Clock beaconClock = getClock();
        notificationIntents = new BeaconStorage(beaconClock, database);
        DatabaseConnection scanDatabase = database;
        Clock scanClock = getClock();
        locationScanner = new LocationScanStore(scanDatabase, scanClock, 5, 10);
        DatabaseConnection tableDatabase = database;
        int cooldownTableVersion = CooldownTable.TABLE_VERSION;
        // Each TableDefinition pairs a tag and a table name with a CREATE TABLE IF NOT EXISTS
        // statement, so running it on an existing database leaves that table unchanged. All
        // definitions and migrations are added before the database thread is started below.
        TableDefinition cooldownGroupTable = new TableDefinition("h",
                "cooldown_group",
                "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))",
                24);
        tableDatabase.tables.add(cooldownGroupTable);
        int campaignTableVersion = CampaignTable.TABLE_VERSION;
        TableDefinition campaignTable = new TableDefinition("d",
                "campaign",
                "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));",
                24);
        tableDatabase.tables.add(campaignTable);
        String segmentationPropertyTag = SegmentationPropertyTable.TAG;
        // segmentation_property and timespan refer to campaign(id) with ON DELETE Cascade. Where
        // SQLite enforces foreign keys, deleting a campaign row also deletes its rows in these
        // tables.
        TableDefinition segmentationPropertyTable = new TableDefinition(segmentationPropertyTag,
                "segmentation_property",
                "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                24);
        tableDatabase.tables.add(segmentationPropertyTable);
        SegmentationMigration segmentationMigration = new SegmentationMigration();
        tableDatabase.tables.add(segmentationMigration);
        int timespanTableVersion = TimespanTable.TABLE_VERSION;
        TableDefinition timespanTable = new TableDefinition("j0",
                "timespan",
                "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                24);
        tableDatabase.tables.add(timespanTable);
        TimespanMigration timespanMigration = new TimespanMigration();
        tableDatabase.tables.add(timespanMigration);
        int geohashTableVersion = GeohashTable.TABLE_VERSION;
        TableDefinition geohashTable = new TableDefinition("r",
                "geohash",
                "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n",
                24);
        tableDatabase.tables.add(geohashTable);
        GeohashLegacyTable geohashLegacyTable = new GeohashLegacyTable();
        tableDatabase.tables.add(geohashLegacyTable);
        int notificationTableVersion = NotificationTable.TABLE_VERSION;
        NotificationMigration notificationMigration = new NotificationMigration();
        tableDatabase.tables.add(notificationMigration);
        // This table and trigger_properties refer to notification(id). They are listed after
        // NotificationMigration, and each is followed by its own migration.
        TableDefinition customRegionFieldsTable = new TableDefinition("CustomRegionFields",
                "custom_region_fields",
                "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
                24);
        tableDatabase.tables.add(customRegionFieldsTable);
        CustomRegionFieldsMigration customRegionFieldsMigration = new CustomRegionFieldsMigration();
        tableDatabase.tables.add(customRegionFieldsMigration);
        TableDefinition triggerPropertiesTable = new TableDefinition("TriggerProperties",
                "trigger_properties",
                "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
                24);
        tableDatabase.tables.add(triggerPropertiesTable);
        TriggerPropertiesMigration triggerPropertiesMigration = new TriggerPropertiesMigration();
        tableDatabase.tables.add(triggerPropertiesMigration);
        int segmentationHistoryTableVersion = SegmentationHistoryTable.TABLE_VERSION;
        TableDefinition segmentationHistoryDefinition = new TableDefinition("g0",
                "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))",
                24);
        tableDatabase.tables.add(segmentationHistoryDefinition);
        TableDefinition polygonTable = new TableDefinition("PolygonDao",
                "polygon",
                "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);",
                22);
        tableDatabase.tables.add(polygonTable);
        pageDatabase = new PageDatabase(database);
        notificationStore = new NotificationStore(database);
        DatabaseConnection configDatabase = database;
        configTable = new ConfigTable(configDatabase, settingsStore);
        timedStorage = new SentNotificationTable(configDatabase);
        configStore = new ConfigStoreDao(database);
        DatabaseConnection runnerDatabase = database;
        geohashLoader = new GeohashLoader(runnerDatabase);
        // The database thread runner also serves as the dispatcher that other components get from
        // the dispatcher field.
        DatabaseThreadRunner threadRunner = new DatabaseThreadRunner(runnerDatabase, appContext);
        dispatcher = threadRunner;
        DatabaseReadyListener readyListener = this::registerCallbacks;
        // The ready listener is added while holding the runner's lock. Once the runner reports
        // ready, registerCallbacks adds the database logger.
        synchronized (threadRunner.lock) {
            threadRunner.readyListeners.add(readyListener);
        }
        Handler runnerHandler = threadRunner.handler;
        // Sends message 0 only when the runner has a handler. With no handler, nothing is sent
        // here.
        if (runnerHandler != null) {
            runnerHandler.sendEmptyMessage(0);
        }
        BroadcastForwarder broadcastForwarder = new BroadcastForwarder();
        Context receiverContext = appContext;
        // The receiver is only registered at runtime when both the target and the device are on API 26 or higher.
        boolean registerReceiver;
        try {
            // Registers at runtime only when both the target SDK and the device are at API 26 or
            // higher. If reading the application info throws, the receiver is not registered.
            registerReceiver = receiverContext.getApplicationInfo().targetSdkVersion >= 26
                    && Build.VERSION.SDK_INT >= 26;
        } catch (Exception e) {
            registerReceiver = false;
        }
        if (registerReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
            receiverContext.registerReceiver(broadcastForwarder, intentFilter);
        }
        Clock settingsClock = getClock();
        DatabaseConnection settingsDatabase = database;
        SettingsStore settings = settingsStore;
        if (appStateTracker == null) {
            Clock trackerClock = getClock();
            // The segmentation history table is created here only if it does not exist yet. The
            // same table goes to AppStateTracker and later to the CommonMatchingService.
            if (segmentationHistoryTable == null) {
                segmentationHistoryTable = new SegmentationHistoryTable(database);
            }
            SegmentationHistoryTable historyTable = segmentationHistoryTable;
            appStateTracker = new AppStateTracker(trackerClock, historyTable);
        }
        AppStateTracker tracker = appStateTracker;
        // notificationMatchStore must exist before getSyncManager() and getProximityScanner() below, which read
        // the field directly.
        notificationMatchStore = new NotificationMatchStore(settingsClock, settingsDatabase, settings, tracker);
        // getSyncManager already stores pageObserver. Assigning its return value again here
        // changes nothing.
        pageObserver = getSyncManager();
        // Builds the location provider now and registers its handlers. The settings handler block
        // below depends on its time source and max age.
        getProximityScanner();
        if (settingsHandler == null) {
            Context handlerContext = appContext;
            Clock handlerClock = getClock();
            EventManager handlerEvents = getGeofenceRepository();
            if (phoneStateProvider == null) {
                EventManager reporterEvents = getGeofenceRepository();
                LocationAccuracyProvider locationStatus = getProximityScanner().getTimeSource();
                PreferencesHolder reporterPreferences = getLocationInfo();
                SettingsStore reporterSettings = settingsStore;
                Clock reporterClock = getClock();
                // Both reporters take the provider's optional max age and its time source.
                Option<Integer> servicesVersion = getProximityScanner().getMaxAgeSeconds();
                phoneStateProvider = new PhoneStateReporter(reporterEvents, locationStatus, reporterPreferences,
                        reporterSettings, reporterClock, "3.16.0", servicesVersion);
            }
            PhoneStateReporter stateProvider = phoneStateProvider;
            Logger serviceRegistry = ServiceRegistryHolder.getServiceRegistry(appContext);
            SettingsStore handlerSettings = settingsStore;
            if (logExporter == null) {
                Clock exporterClock = getClock();
                PreferencesHolder exporterPreferences = getLocationInfo();
                LocationAccuracyProvider locationStatus = getProximityScanner().getTimeSource();
                SettingsStore exporterSettings = settingsStore;
                Context exporterContext = appContext;
                // The exporter uses the same storagePath and ".log" suffix as the file logger set
                // up in the constructor.
                String exporterPath = storagePath;
                Option<Integer> servicesVersion = getProximityScanner().getMaxAgeSeconds();
                logExporter = new LogExporter(exporterClock, exporterPreferences, locationStatus, exporterSettings,
                        exporterContext, exporterPath, ".log", servicesVersion);
            }
            LogExporterHolder exporter = logExporter;
            NotificationFactoryHolder notificationManager = getNotificationManager();
            BackgroundController manager = getBroadcastManager();
            IntentContext retryContext = getRetryScheduler();
            DeviceIdProvider idProvider = getLocationService();
            // Registered before its plugin controller is set. The controller is filled in just
            // below.
            registerHandler(settingsHandler = new SettingsHandler(handlerContext, handlerClock, handlerEvents,
                    stateProvider, serviceRegistry, handlerSettings, exporter, notificationManager, manager,
                    retryContext, idProvider, 100, false));
            SettingsHandler handler = settingsHandler;
            if (eventListener == null) {
                // This call triggers the shared construction of the beacon service and the
                // geofence engine described in getTriggerManager and getGeofenceEngine.
                BeaconMatchService beaconServiceListener = getTriggerManager();
                GeofenceMatchService engineListener = getGeofenceEngine();
                if (externalRegionHandler == null) {
                    Clock regionClock = getClock();
                    if (guard == null) {
                        guard = new Guard.Default();
                    }
                    Guard regionGuard = guard;
                    if (externalRegionHandler == null) {
                        NotificationMatchStore evaluatorSettings = notificationMatchStore;
                        NotificationIntents evaluatorIntents = notificationIntents;
                        ContextualPageTarget evaluatorPageTarget = getGeofenceStore();
                        ContextualPageObserver evaluatorObserver = getSyncManager();
                        Context evaluatorContext = appContext;
                        Logger evaluatorRegistry = ServiceRegistryHolder.getServiceRegistry(evaluatorContext);
                        // Builds the TriggerMatcher that the ExternalRegionHandler receives. It
                        // shares the page target and observer with the other matchers.
                        triggerEvaluator = new TriggerMatcher(evaluatorSettings, evaluatorIntents,
                                evaluatorPageTarget, evaluatorObserver, evaluatorContext, evaluatorRegistry);
                    }
                    TriggerMatcher evaluator = triggerEvaluator;
                    IntentContext regionRetryContext = getRetryScheduler();
                    LocationRequester requester = getEventSource();
                    ContextualPageTarget regionPageTarget = getGeofenceStore();
                    SettingsStore regionSettings = settingsStore;
                    Context regionContext = appContext;
                    registerHandler(externalRegionHandler = new ExternalRegionHandler(regionClock, regionGuard,
                            evaluator, regionRetryContext, requester, regionPageTarget, regionSettings,
                            regionContext));
                }
                // Events are passed in order to the beacon service, the geofence engine and the
                // external region handler.
                List list = Arrays.asList(new EventListener[]{beaconServiceListener, engineListener, externalRegionHandler});
                eventListener = new EventListener.CompositeListener(list);
            }
            handler.pluginController = eventListener;
        }
        if (attributionEventHandler == null) {
            Context attributionContext = appContext;
            // Reads eventManager directly. Earlier getGeofenceRepository calls in this method have
            // already set it.
            EventManager attributionEvents = eventManager;
            IntentContext retryContext = getRetryScheduler();
            LocationRequester requester = getEventSource();
            Clock attributionClock = getClock();
            SettingsStore attributionSettings = settingsStore;
            registerHandler(attributionEventHandler = new AttributionEventHandler(attributionContext,
                    attributionEvents, retryContext, requester, attributionClock, attributionSettings));
        }
        if (triggerInformationHandler == null) {
            Context triggerContext = appContext;
            NotificationMatchStore triggerSettings = notificationMatchStore;
            SettingsStore triggerSettingsStore = settingsStore;
            NotificationFactory notificationFactory = FilterableNotification.FACTORY;
            TriggerParser triggerParser = Geotrigger.PARSER;
            TimedStorage triggerTimedStorage = timedStorage;
            LocationRequester requester = getEventSource();
            NotificationIntents triggerIntents = notificationIntents;
            Logger serviceRegistry = ServiceRegistryHolder.getServiceRegistry(appContext);
            // Receives the shared notificationMatchStore, settingsStore, timedStorage,
            // notificationIntents and caching requester, so it sees the same data as the matchers.
            registerHandler(triggerInformationHandler = new TriggerInformationHandler(triggerContext, triggerSettings,
                    triggerSettingsStore, notificationFactory, triggerParser, triggerTimedStorage, requester,
                    triggerIntents, serviceRegistry));
        }
        // On the first run each of these objects already exists from the steps above, so these
        // calls just return the stored fields. They do real work only when the settingsHandler
        // block is skipped.
        getDataSync();
        getSyncManager();
        getGeofenceStore();
        getGeofenceEngine();
        getBroadcastManager();
    }

    public final boolean isDebugEnabled() {
        // Reads the configuration fresh. If it is missing, debug depends only on whether the app
        // is the test-app package.
        Option<PlotConfiguration> configuration = loadConfiguration();
        if (configuration.isEmpty()) {
            return AppUtils.isPackage(appContext, "com.calravik.retail.android.testapp");
        }
        return configuration.get().isDebug();
    }

    /**
     * A single BatteryInfo shared by the fallback settings, location checker, provider and data
     * updater.
     */
    public final BatteryInfo getBatteryInfo() {
        if (batteryInfo == null) {
            batteryInfo = new BatteryInfo(appContext);
        }
        return batteryInfo;
    }

    public static ComponentProvider getPlotInstance(Context context) {
        // A null context fails at once with a NullPointerException naming "context", before any
        // registry is created.
        Objects.requireNonNull(context, "context");
        initialize(context);
        // The first caller runs initializeComponents and then publishes apiInstance. If
        // initializeComponents throws, apiInstance stays null, so the next call runs it again on
        // the same instance.
        synchronized (apiLock) {
            if (apiInstance == null) {
                instance.initializeComponents();
                // An empty anonymous provider. Its only role here is to mark that setup has
                // finished.
                apiInstance = new ComponentProvider() {};
            }
        }
        return apiInstance;
    }

    /**
     * Creates the lifecycle tracker once. The constructor calls this, so the field is set before
     * any other getter needs it.
     */
    public final ActivityLifecycleTracker getEventCache() {
        if (activityLifecycleTracker == null) {
            activityLifecycleTracker = new ActivityLifecycleTracker(appContext);
        }
        return activityLifecycleTracker;
    }
}
