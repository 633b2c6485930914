package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Location Kit's {@code GeofenceData}: reads a geofence broadcast that
 * {@link GeofenceService} sent (its conversion and the ids of the fences that made it).
 */
public class GeofenceData {
    static final String EXTRA_CONVERSION = "com.huawei.hms.location.EXTRA_GEOFENCE_CONVERSION";
    static final String EXTRA_IDS = "com.huawei.hms.location.EXTRA_GEOFENCE_IDS";
    static final String EXTRA_ERROR = "com.huawei.hms.location.EXTRA_GEOFENCE_ERROR";

    private final int errorCode;
    private final int conversion;
    private final List<Geofence> geofences;

    private GeofenceData(int errorCode, int conversion, List<Geofence> geofences) {
        this.errorCode = errorCode;
        this.conversion = conversion;
        this.geofences = geofences;
    }

    public static GeofenceData getDataFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> fences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            // The broadcast carries only the ids, which is all a receiver reads from a fence.
            for (String id : ids) {
                fences.add(new Geofence.Builder().setUniqueId(id).build());
            }
        }
        return new GeofenceData(intent.getIntExtra(EXTRA_ERROR, 0), intent.getIntExtra(EXTRA_CONVERSION, -1), fences);
    }

    public boolean isFailure() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getConversion() {
        return conversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return geofences;
    }
}
