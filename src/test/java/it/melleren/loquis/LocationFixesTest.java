package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.LoquisSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * GPSManager's rules: which of the fixes Android's LocationManager delivers it takes, the event its
 * observers get for each, and the velocity index (0 walking .. 5 motorway) the map and the
 * navigator's radius read.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFixesTest {

    static final String GPS = LocationManager.GPS_PROVIDER;
    static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    static Location fix(String provider, double lat, long time, float accuracy, Float speedMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(7.68);
        l.setTime(time);
        l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
        l.setAccuracy(accuracy);
        if (speedMs != null)
            l.setSpeed(speedMs);
        return l;
    }

    /** The fix reaches GPSManager on the main looper, as the app registered for it. */
    static void feed(ShadowLocationManager device, Location fix) {
        device.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedFixesAreAnnouncedWithTheirVelocityIndex() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoquisSettings.initialize(app).setGpsMode(2);
        GPSManager gps = GPSManager.initialize(app);
        gps.start();
        List<Object> events = new ArrayList<>();
        Observer observer = (o, arg) -> events.add(arg);
        gps.addObserver(observer);
        ShadowLocationManager device = shadowOf(app.getSystemService(LocationManager.class));
        // The manager is one per process: start after any fix an earlier test left in it.
        long t = gps.lastUserLocation == null ? System.currentTimeMillis() : gps.lastUserLocation.getTime() + 60000;

        feed(device, fix(GPS, 45.0700, t, 10, 0f));
        assertEquals(List.of("onLocationAvailable"), events);
        assertEquals(45.0700, gps.location.getLatitude(), 1e-6);
        assertEquals(0, gps.getVelocityIndex());

        // No speed of its own: 100 m in 10 s is 36 km/h.
        feed(device, fix(GPS, 45.0709, t + 10000, 10, null));
        assertEquals(36f, gps.kmh, 0.5f);
        assertEquals(2, gps.getVelocityIndex());

        // In GPS mode 2 the network provider speaks too: its fix older than the kept one, and a
        // much coarser one soon after, are not taken.
        feed(device, fix(NETWORK, 45.0750, t + 5000, 10, 1f));
        feed(device, fix(NETWORK, 45.0800, t + 20000, 500, 1f));
        assertEquals(2, events.size());
        assertEquals(45.0709, gps.getLatLng().latitude, 1e-4);

        feed(device, fix(GPS, 45.0720, t + 30000, 10, 31f));
        assertEquals(5, gps.getVelocityIndex());
        // Once the kept fix is stale, a coarse one is taken.
        feed(device, fix(NETWORK, 45.0900, t + 70000, 500, 2f));
        assertEquals(4, events.size());
        assertEquals(1, gps.getVelocityIndex());
        gps.deleteObserver(observer);
    }
}
