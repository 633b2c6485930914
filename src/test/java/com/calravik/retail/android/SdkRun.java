package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.calravik.retail.android.internal.broadcast.ComponentRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.sdkserver.SdkServer;

/**
 * The SDK tests' shared support: points the SDK that the app starts at its server's stand-in, waits on and runs work
 * on the SDK's worker thread (which holds its database), and gives the device a location to report.
 */
public final class SdkRun {
    private SdkRun() {
    }

    /** Starts the SDK's server stand-in on a free port and points the SDK at it (before the app starts, if it is to). */
    public static SdkServer startServer() throws Exception {
        SdkServer server = SdkServer.start(0);
        server.applySettings();
        return server;
    }

    /** Stops the stand-in, and the SDK is no longer pointed at it. */
    public static void stopServer(SdkServer server) {
        System.clearProperty("plot.api.url");
        server.stop();
    }

    /** Waits until the SDK's worker thread has handled everything queued before this call. */
    public static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ComponentRegistry.instance.dispatcher.enqueue(done::countDown);
        assertTrue("the SDK's worker thread runs", done.await(10, TimeUnit.SECONDS));
    }

    /** Runs the work on the SDK's worker thread once all queued before it ran; returns its answer or throws its error. */
    public static <T> T onWorker(Callable<T> work) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        List<Object> result = new ArrayList<>();
        ComponentRegistry.instance.dispatcher.enqueue(() -> {
            try {
                result.add(work.call());
            } catch (Exception e) {
                result.add(e);
            } finally {
                done.countDown();
            }
        });
        assertTrue("the SDK's worker thread runs", done.await(10, TimeUnit.SECONDS));
        if (result.get(0) instanceof Exception) {
            throw (Exception) result.get(0);
        }
        @SuppressWarnings("unchecked")
        T answer = (T) result.get(0);
        return answer;
    }

    /** The rows that the query selects from the SDK's database, read on its worker thread. */
    public static int count(String sql) throws Exception {
        return onWorker(() -> {
            try (Cursor cursor = ComponentRegistry.instance.database.getDatabase().rawQuery(sql, null)) {
                return cursor.getCount();
            }
        });
    }

    /**
     * Grants the app the fine and coarse location (and any more permissions given), and switches the device's
     * location and its gps provider on; returns the location service.
     */
    public static LocationManager allowLocation(Application app, String... morePermissions) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(morePermissions);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    /** Feeds a fix of now from the gps provider to the location service (whose listeners get it on the main looper). */
    public static void feed(LocationManager locationManager, double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }
}
