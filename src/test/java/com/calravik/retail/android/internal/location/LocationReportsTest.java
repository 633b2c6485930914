/*
 * Builds the Google, HMS and fallback backends by hand over one connection, settings store,
 * runner, context registry and event manager, and gives each a RecordingMatcher as the receiver of
 * its reports. A test hands a backend a device fix and a list of fences, moves the device with the
 * shadow LocationManager, picks up the broadcasts that follow with sent(), and passes each one
 * back to the backend's handleIntent. What reaches the matcher is then checked. sent() keeps its
 * place in the broadcast list in the field seen, so each step sees only what it caused. The
 * fallback test also checks that its periodic jobs are kept as alarms on the shadow AlarmManager
 * and that its SLC alarm reports a fix.
 */
package com.calravik.retail.android.internal.location;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.SdkRun;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.fallback.FallbackModule;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.hms.MonitoringServiceFactory;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.services.PlayServicesFramework;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.huawei.hms.api.HuaweiApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each backend registers geofences around a location fed to Android's location service and
 * reports what the OS sees (a fence entered, a significant move) to the matcher's interface. The
 * matcher here only records what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportsTest {
    private Application context;
    private LocationManager locationManager;
    private DatabaseConnection connection;
    private PreferenceStore settings;
    private DatabaseThreadRunner runner;
    /**
     * One registry, built over the shared event manager, is passed to every backend a test
     * creates.
     */
    private PlotContextRegistry registry;
    private EventManager events;
    private final Clock clock = new Clock();
    private final RecordingMatcher matcher = new RecordingMatcher();
    /**
     * The index in the context's broadcast list up to which sent() has already looked.
     */
    private int seen;

    /** Records the reports; none of the matching runs. */
    static class RecordingMatcher extends GeofenceMatchService {
        /**
         * One entry per geofence report, in order of arrival, each holding the fence ids of that
         * report.
         */
        final List<Set<String>> geofenceReports = new ArrayList<>();
        int significantMoves;
        /**
         * The names of the job callbacks in the order they came: "enter" for onEnter and "exit"
         * for onExit.
         */
        final List<String> jobs = new ArrayList<>();

        /**
         * Every constructor argument is null or 0; the four overrides below only record what they
         * get.
         */
        RecordingMatcher() {
            super(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, 0, 0, null, null, null, null, null);
        }

        @Override
        public void onGeofenceTriggered(Set<String> geofenceIDs, IntentCallback callback, Option<Trigger> trigger) {
            geofenceReports.add(geofenceIDs);
        }

        @Override
        public void onSignificantLocationChange(IntentCallback callback, SQLiteDatabase db, Option<Trigger> trigger) {
            significantMoves++;
        }

        @Override
        public void onEnter(IntentCallback callback, Option<Trigger> trigger) {
            jobs.add("enter");
        }

        @Override
        public void onExit(IntentCallback callback, Option<Trigger> trigger) {
            jobs.add("exit");
        }
    }

    /**
     * Does nothing and always answers lock index 0; the tests check what reaches the matcher, not
     * what the callback hears.
     */
    private static final IntentCallback CALLBACK = new IntentCallback() {
        @Override
        public void begin(String tag) {
        }

        @Override
        public void end(String tag) {
        }

        @Override
        public void log(String message) {
        }

        @Override
        public int lockIndex() {
            return 0;
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Background location is granted as well as what allowLocation grants by default; the
        // geofence and SLC tests run through it.
        locationManager = allowLocation(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        connection = new DatabaseConnection(context, "_plot", 30, false);
        settings = new PreferenceStore(connection, new PreferencesStore(context, "_plotSettings"), context,
                "_plotSettings");
        runner = new DatabaseThreadRunner(connection, context);
        // The event manager gets null for three of its arguments and the shared settings store;
        // the registry is built over it with a 60000 value.
        events = new EventManager(context, null, null, null, settings);
        registry = new PlotContextRegistry(clock, events, context, 60000);
    }

    @After
    public void tearDown() {
        if (runner.handlerThread != null) {
            runner.handlerThread.quit();
        }
        HuaweiApiAvailability.available = false;
    }

    private void feed(double lat, double lon) {
        // Every fix fed here has an accuracy of 10.
        SdkRun.feed(locationManager, lat, lon, 10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker thread and the main looper run what the backend queued. */
    private void settle() throws InterruptedException {
        // About half a second in all: twenty rounds of idling the main looper and sleeping 25 ms,
        // long enough for work passed between the worker thread and the looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The broadcasts with the action sent since the last call, as PlotBroadcastHandler gets them. */
    private List<Intent> sent(String action) {
        // Holds every broadcast sent since the test began, so the subList from seen leaves out
        // those already looked at.
        List<Intent> all = shadowOf(context).getBroadcastIntents();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : all.subList(seen, all.size())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        // seen moves past non-matching broadcasts too, so a later call with another action does
        // not pick them up.
        seen = all.size();
        return found;
    }

    private static GeofenceEvent fence(String id, double lat, double lon) {
        GeofenceEvent event = new GeofenceEvent(id, id, None.<String>getInstance(), None.<Integer>getInstance(),
                None.<Integer>getInstance(), "", Collections.<String>emptyList(), "", "", new Some<>(100), false, 0,
                Collections.emptyList(), false, false, true, false, Collections.<String>emptyList(),
                Collections.<String>emptyList(), 1, "c1", None.<Integer>getInstance(), Collections.emptyList(),
                Collections.<String, String>emptyMap(), false);
        // The center is set after construction and is what a backend places each fence around.
        event.center = new Some<GeoLocation>(new LocationFix(lat, lon, 0));
        return event;
    }

    /**
     * Ten fences at one spot 111 m north of the device: with a cap of 5 monitored, 3 fit beside the 2
     * location regions.
     */
    private Option<List<GeofenceEvent>> tenFences() {
        List<GeofenceEvent> fences = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            fences.add(fence("f" + i, 52.001, 5.0));
        }
        return new Some<>(fences);
    }

    private void registersCappedFencesAndReportsThem(LocationDelivery monitor, String action) throws Exception {
        // A cap of 5 monitored entries, of which the two location regions take two, as tenFences
        // describes.
        settings.putInt("PLOT_MAX_GEOFENCES_MONITORED", 5);
        monitor.registerToken(matcher);
        // The device fix is at 52.0, 5.0, south of the fences; the third argument is an empty
        // list.
        monitor.deliverResult(new Some<>(new LocationFix(52.0, 5.0, 10)), tenFences(),
                new Some<>(Collections.<GeofenceEvent>emptyList()), CALLBACK);
        settle();
        // Where the device is, outside the fences: nothing to report yet.
        feed(52.0, 5.0);
        // The device starts outside every fence, so no broadcast with the backend's action
        // follows.
        assertTrue(sent(action).isEmpty());

        // Walking into the fences: an enter for the three registered ones.
        feed(52.001, 5.0);
        List<Intent> enter = sent(action);
        // The enter for all the fences comes as one broadcast.
        assertEquals(1, enter.size());
        ((IntentHandler) monitor).handleIntent(enter.get(0), CALLBACK);
        // The set is exactly f0, f1 and f2, so the three free places went to the first fences in
        // list order and the other seven were never registered.
        assertEquals(new HashSet<>(Arrays.asList("f0", "f1", "f2")), matcher.geofenceReports.get(0));

        // 5 km on: the fences and both location regions are left; the move reaches the matcher.
        feed(52.045, 5.0);
        List<Intent> exit = sent(action);
        assertEquals(1, exit.size());
        ((IntentHandler) monitor).handleIntent(exit.get(0), CALLBACK);
        assertEquals(2, matcher.geofenceReports.size());
        // The exit report holds the same three fences, so the second report also names only the
        // registered ones.
        assertEquals(3, matcher.geofenceReports.get(1).size());
    }

    @Test
    public void googleBackendRegistersGeofencesAndReportsFencesAndSignificantMoves() throws Exception {
        PlayServicesFramework google = new PlayServicesFramework(context, runner, settings, clock,
                new LocationSelector(clock, false, 100, 180000), new GeofenceStore(false),
                new PermissionChecker(context), registry, new BatteryInfo(context), events, 15);
        // createSession gives a LocationDelivery that is also an IntentHandler; the shared test
        // casts it to pass the broadcasts back.
        registersCappedFencesAndReportsThem(google.createSession(connection),
                PlayServicesFramework.GeofenceMonitor.ACTION);

        // The tracker's SLC request runs after the fence checks, on the same matcher.
        reportsSignificantMove(google.createTracker(connection));
    }

    @Test
    public void hmsBackendRegistersGeofencesAndReportsFencesAndSignificantMoves() throws Exception {
        HuaweiApiAvailability.available = true;
        MonitoringServiceFactory hms = new MonitoringServiceFactory(context, runner, settings, clock,
                new LocationSelector(clock, false, 100, 180000), new GeofenceStore(false),
                new PermissionChecker(context), registry, events, 15);
        // The HMS session is given its own broadcast action, while its tracker below uses the same
        // SLC action as Google's.
        registersCappedFencesAndReportsThem(hms.createSession(connection),
                "plot.GeofenceIntentHandler.geofenceTrigger");

        reportsSignificantMove(hms.createTracker(connection));
    }

    /** The SLC request (at most once a minute) brings each fix as a significant move. */
    void reportsSignificantMove(SignificantLocationTrigger slc) throws Exception {
        // Reports go straight to the recording matcher instead of a real match service.
        slc.locationSink = matcher;
        // Moves the system clock two minutes on, clear of the once-a-minute limit, before the
        // request is made.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        slc.onTrigger(200, CALLBACK);
        settle();
        feed(52.1, 5.1);
        // Both the Google tracker and the HMS tracker are checked against this one action.
        List<Intent> moves = sent("com.calravik.google-slc");
        assertFalse(moves.isEmpty());
        // Only the first move broadcast is passed back, so the matcher counts exactly one
        // significant move.
        slc.handleIntent(moves.get(0), CALLBACK);
        assertEquals(1, matcher.significantMoves);
    }

    @Test
    public void fallbackBackendKeepsItsJobsAsAlarmsAndReportsSignificantMoves() throws Exception {
        AlarmScheduler alarms = new AlarmScheduler((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                clock);
        FallbackModule fallback = new FallbackModule(context, clock, alarms, new ContextHolder(context), settings,
                new LocationSelector(clock, false, 100, 180000), runner, new UpdateListener() { },
                new PermissionChecker(context), registry, false, 30);
        assertTrue(fallback.getNearbyBeacons(connection).size() == 3);

        // The periodic jobs are alarms: stop() schedules them, start() cancels them, and each alarm
        // tells the matcher as the worker's jobs do.
        TriggerController jobs = fallback.getEventSink();
        // Job alarms report to the recording matcher, as the SLC tracker does below.
        jobs.listener = matcher;
        jobs.stop();
        // stop() leaves three alarms scheduled, one per periodic job.
        assertEquals(3, shadowOf(alarms.alarmManager).getScheduledAlarms().size());
        jobs.start();
        assertTrue(shadowOf(alarms.alarmManager).getScheduledAlarms().isEmpty());
        ((IntentHandler) jobs).handleIntent(new Intent("com.calravik.fallback-trigger")
                .putExtra("extra-work-name", "Plot-Fallback-Dataupdate"), CALLBACK);
        ((IntentHandler) jobs).handleIntent(new Intent("com.calravik.fallback-trigger")
                .putExtra("extra-work-name", "Plot-Refresh"), CALLBACK);
        assertEquals(Arrays.asList("exit", "enter"), matcher.jobs);

        // The SLC alarm asks the LocationManager for a fix and reports it as a significant move.
        SignificantLocationTrigger slc = fallback.createTracker(connection);
        slc.locationSink = matcher;
        // onTrigger schedules an alarm on the shadow AlarmManager instead of asking for a fix at
        // once.
        slc.onTrigger(60, CALLBACK);
        assertTrue(shadowOf(alarms.alarmManager).getNextScheduledAlarm() != null);
        // The alarm's intent is handled on the runner's thread, as enqueued work, not on the test
        // thread.
        runner.enqueue(() -> slc.handleIntent(new Intent("com.calravik.fallback-slc"), CALLBACK));
        settle();
        feed(52.3, 5.3);
        // A second settle lets the fix go from the LocationManager back through the runner to the
        // matcher before the count is read.
        settle();
        assertEquals(1, matcher.significantMoves);
    }
}
