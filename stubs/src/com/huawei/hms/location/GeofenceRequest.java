package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Location Kit's {@code GeofenceRequest}: geofences to add, and which
 * conversions to report for the state a fence is first found in (0: none).
 */
public class GeofenceRequest {
    final List<Geofence> geofences;
    final int initConversions;

    private GeofenceRequest(List<Geofence> geofences, int initConversions) {
        this.geofences = geofences;
        this.initConversions = initConversions;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initConversions = Geofence.ENTER_GEOFENCE_CONVERSION;

        public Builder createGeofenceList(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        public Builder setInitConversions(int conversions) {
            initConversions = conversions;
            return this;
        }

        public GeofenceRequest build() {
            return new GeofenceRequest(new ArrayList<>(geofences), initConversions);
        }
    }
}
