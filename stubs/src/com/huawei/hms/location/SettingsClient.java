package com.huawei.hms.location;

import android.content.Context;
import android.location.LocationManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

/**
 * Stand-in for HMS Location Kit's {@code SettingsClient}: the location settings pass when
 * Android's location manager has an enabled provider.
 */
public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (LocationFeed.providers(manager).isEmpty()) {
            return Tasks.fromException(new IllegalStateException("Location is switched off"));
        }
        return Tasks.fromResult(new LocationSettingsResponse());
    }
}
