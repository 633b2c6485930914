/*
 * A started service that tracks the device location while running in the foreground. An intent
 * action starts or stops it. Starting sets up fused location updates every 10 seconds at high
 * accuracy, posts a persistent notification, and records the requesting flag. Each location update
 * is handed to GPSManager as the background location. Binding is not supported, so the service is
 * driven only through start intents.
 */
package it.melleren.loquis.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import it.melleren.loquis.MainActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.NotificationHelper;

public class LocationTracker extends Service {

    public final String TAG = "LocationTracker";

    private FusedLocationProviderClient mFusedLocationClient;
    private Location mLocation;

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half the normal interval, 5000 ms, is the fastest rate at which updates are accepted from
     * other requesters.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private LocationRequest mLocationRequest;

    private LocationCallback mLocationCallback;

    private static final String PACKAGE_NAME =
            "it.melleren.loquis.service";

    /**
     * The value of the intent action chooses between start and stop in onStartCommand; any other
     * action is ignored.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startForegroundService();
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopForegroundService();
                        break;
                }
            }
        }

        // The system may restart the service with a null intent; that case falls through without
        // starting tracking again.
        return START_STICKY;
    }

    /**
     * Runs on each start action and creates a new client and callback each time.
     */
    private void startForegroundService() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                LocationTracker.this.onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        try {
            // onStartCommand runs on the main thread, so updates are delivered on the main looper.
            // A missing location permission throws SecurityException, which is swallowed, and the
            // notification is still posted.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
        }
        getLastLocation();

        createNotificationChannel();

        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), "it.melleren.loquis")

                .setContentTitle(getString(R.string.app_name))
                .setContentText("Background Location Service")
                .setSmallIcon(R.drawable.icon_loquis_trasparent)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis());

        // The builder was already given this channel id in its constructor; this sets it again on
        // API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("it.melleren.loquis");
        }

        try {
            // Notification id 1 identifies the ongoing notification. The requesting flag is set
            // only if startForeground does not throw.
            startForeground(1, notificationBuilder.build());
            ServiceUtils.setRequestingLocationUpdates(this.getApplicationContext(), true);
        } catch (Exception e) {

        }
    }

    /**
     * If start never ran, the client is null and the throw is swallowed after the flag is already
     * cleared. The service still leaves the foreground, removes its notification and stops.
     */
    private void stopForegroundService() {
        try {
            ServiceUtils.setRequestingLocationUpdates(this.getApplicationContext(), false);
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (Exception e) {

        }

        stopForeground(true);
        stopSelf();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = NotificationHelper.createNotificationChannel();
        // A null channel skips registration.
        if (channel != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Seeds mLocation with the provider's cached fix, if any, before the first live update; a null
     * result leaves it unchanged.
     */
    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLocation = task.getResult();
                        }
                    });
        } catch (SecurityException unlikely) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any bindService call fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * getLastLocation on the result is the newest fix in the batch; failures while passing it on
     * are swallowed so the callback keeps running.
     */
    private void onNewLocation(Location location) {
        try {
            this.mLocation = location;
            GPSManager.getInstance().setBackgroundLocation(location);
        } catch (Exception e) {

        }
    }
}
