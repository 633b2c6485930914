/*
 * Builds the SDK's location pieces by hand over one SQLite connection, preference store and
 * database-thread runner made fresh in setUp, and drives them through Robolectric's shadow
 * LocationManager. The requester tests ask for a location first, then feed a fix, then pump the
 * main looper and wait on a latch filled by the callback that into() builds. The rule tests call
 * the backend check and the selector directly. GoogleApiAvailability's status and
 * HuaweiApiAvailability.available are static, so each test that changes them relies on tearDown to
 * put them back.
 */
package com.calravik.retail.android.internal.location;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.fallback.FallbackLocationDao;
import com.calravik.retail.android.internal.hms.HmsLocationDao;
import com.calravik.retail.android.internal.hms.HmsTaskDispatcher;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's location backends on the stand-ins, fed through Android's LocationManager: the
 * backend check, each backend's requester, and the selection rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationBackendsTest {
    private Application context;
    private LocationManager locationManager;
    private DatabaseConnection connection;
    private PreferenceStore settings;
    private DatabaseThreadRunner runner;
    /**
     * One Clock is handed to every selector, scheduler and checker a test builds, so they all read
     * the same time.
     */
    private final Clock clock = new Clock();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locationManager = allowLocation(context);
        // Turns on the network provider on top of what allowLocation sets up; the fallback test
        // feeds its fix from that provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        connection = new DatabaseConnection(context, "_plot", 30, false);
        settings = new PreferenceStore(connection, new PreferencesStore(context, "_plotSettings"), context,
                "_plotSettings");
        // The runner shares the connection with the settings store; its handler thread is quit in
        // tearDown.
        runner = new DatabaseThreadRunner(connection, context);
    }

    @After
    public void tearDown() {
        // handlerThread can be null, so it is quit only when set; otherwise a thread made for one
        // test would keep running into the next.
        if (runner.handlerThread != null) {
            runner.handlerThread.quit();
        }
        // Both availability flags are static, and setting them back here keeps one test's backend
        // choice from reaching the next test.
        GoogleApiAvailability.setStatus(null);
        HuaweiApiAvailability.available = false;
    }

    /**
     * Ages are counted back from System.currentTimeMillis(), so ageMillis 600000 gives a fix ten
     * minutes old at the time of the call.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    /** Feeds the fix to the platform and lets the main looper deliver it. */
    private void feed(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        // The shadow main looper runs posted work only when idled, so without this the listeners
        // would not see the fix.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits on the worker thread (and the main looper it posts to) for the requester's answer. */
    private Option<LocationFix> await(CountDownLatch done, AtomicReference<Option<LocationFix>> result) throws Exception {
        // At most 100 rounds of idle plus a 50 ms wait, about 5 s, before giving up; the idle
        // inside the loop matters because the answer may be posted to the main looper.
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        // Turns a timeout into a failed assertion instead of returning an unset result.
        assertEquals(0, done.getCount());
        return result.get();
    }

    private LocationRequestCallback into(final CountDownLatch done, final AtomicReference<Option<LocationFix>> result) {
        return new LocationRequestCallback() {
            @Override
            public void onResult(Option<LocationFix> location) {
                // The result is stored before the count drops, so a waiter that sees a count of 0
                // also sees the stored value.
                result.set(location);
                done.countDown();
            }
        };
    }

    /**
     * Only the two availability checks are exercised, so the scheduler, registry and event manager
     * here just let the constructor run; the EventManager gets null for three of its arguments.
     */
    private LocationServicesChecker checker() {
        EventManager events = new EventManager(context, null, null, null, settings);
        return new LocationServicesChecker(context, clock,
                new AlarmScheduler((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), clock),
                new ContextHolder(context), settings, runner, new LocationSelector(clock, false, 100, 180000),
                new UpdateListener() { }, new PermissionChecker(context), new GeofenceStore(false),
                new PlotContextRegistry(clock, events, context, 60000), new BatteryInfo(context), events,
                false, 15, 2000);
    }

    // --- one backend each ---

    @Test
    public void fallbackBackendAnswersThroughTheCacheWithTheFixFedToTheLocationManager() throws Exception {
        FallbackLocationDao dao = new FallbackLocationDao(locationManager, clock, context,
                new LocationSelector(clock, false, 100, 180000), runner, new PermissionChecker(context), false, 30);
        CachingLocationDao caching = new CachingLocationDao(clock, dao, settings, context);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Option<LocationFix>> result = new AtomicReference<>();
        // The request is made before the fix is fed, so the dao is already listening when the
        // LocationManager delivers it.
        caching.requestLocation(into(done, result), None.getInstance());
        feed(fix(LocationManager.NETWORK_PROVIDER, 52.37, 4.89, 30, 0));
        LocationFix location = await(done, result).get();
        assertEquals(52.37, location.latitude, 1e-6);
        assertEquals(30, location.accuracy, 0.01);

        // Within 10 s a second caller gets the shared result without a new request.
        CountDownLatch again = new CountDownLatch(1);
        AtomicReference<Option<LocationFix>> second = new AtomicReference<>();
        caching.requestLocation(into(again, second), None.getInstance());
        // The latch is already at 0 with no new fix fed, so the caching dao answered this second
        // caller inside requestLocation itself.
        assertEquals(0, again.getCount());
        assertEquals(52.37, second.get().get().latitude, 1e-6);
    }

    @Test
    public void hmsBackendAnswersWithTheFixFedToTheLocationManager() throws Exception {
        // Set before the HMS dao is built, so every HMS call in this test sees the service as
        // present.
        HuaweiApiAvailability.available = true;
        HmsLocationDao dao = new HmsLocationDao(context, new PermissionChecker(context), settings,
                new HmsTaskDispatcher(context, runner), runner, new LocationSelector(clock, false, 100, 180000),
                new GeofenceStore(false));
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Option<LocationFix>> result = new AtomicReference<>();
        dao.requestLocation(into(done, result), None.getInstance());
        // Twenty rounds of idle plus a 20 ms sleep give the HMS task dispatcher and the runner
        // time to register the request before the fix is fed.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        feed(fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, 12, 0));
        LocationFix location = await(done, result).get();
        assertEquals(48.85, location.latitude, 1e-6);
        assertEquals(12, location.accuracy, 0.01);
    }

    // --- the rules ---

    @Test
    public void backendCheckPrefersGoogleThenHmsElseNeither() {
        LocationServicesChecker checker = checker();
        // With the status left at null after reset, Google counts as available and HMS does not.
        assertTrue(checker.isGooglePlayServicesAvailable());
        assertFalse(checker.isHuaweiServicesAvailable());

        // SERVICE_MISSING makes Google unavailable, and with the HMS flag set the check reports
        // HMS.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        HuaweiApiAvailability.available = true;
        assertFalse(checker.isGooglePlayServicesAvailable());
        assertTrue(checker.isHuaweiServicesAvailable());

        // Neither: the SDK falls back to the LocationManager backend.
        HuaweiApiAvailability.available = false;
        assertFalse(checker.isGooglePlayServicesAvailable());
        assertFalse(checker.isHuaweiServicesAvailable());

        // An update being required still counts as installed.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        assertTrue(checker.isGooglePlayServicesAvailable());
    }

    @Test
    public void selectorKeepsTheMostAccurateFixThatIsFreshAndPreciseEnough() {
        // The fourth constructor argument, 180000 ms, is the 180 s age limit named in the comments
        // below; selectBest's last argument, 100, is the accuracy limit.
        LocationSelector selector = new LocationSelector(clock, false, 100, 180000);
        // Trace: the 60 m and 20 m fixes are fresh and under 100, the 5 m one is 600 s old, the
        // 150 m one is over the limit, and the null entry is skipped, so the 20 m fix at latitude
        // 2 wins.
        Option<LocationFix> best = selector.selectBest(Arrays.asList(
                fix("network", 1, 1, 60, 1000),
                fix("gps", 2, 2, 20, 5000),
                fix("gps", 3, 3, 5, 600000),      // too old (10 min > 180 s)
                fix("network", 4, 4, 150, 0),     // too imprecise
                null), 100);
        assertEquals(2, best.get().latitude, 1e-9);
        assertEquals(20, best.get().accuracy, 0.01);

        // An accuracy equal to the limit passes; nothing fresh and precise gives none.
        assertEquals(100, selector.selectBest(Collections.singletonList(fix("gps", 5, 5, 100, 0)), 100)
                .get().accuracy, 0.01);
        // The first fix is 200 s old, past the 180 s limit, and the second is 500 m, past 100, so
        // nothing is left and the result is empty.
        assertTrue(selector.selectBest(Arrays.asList(fix("gps", 6, 6, 10, 200000), fix("gps", 7, 7, 500, 0)), 100)
                .isEmpty());
    }
}
