/*
 * Gathers location requests for a settings check; build copies them, so later additions leave
 * built requests unchanged.
 */
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Location Kit's {@code LocationSettingsRequest}: the requests whose settings
 * are checked.
 */
public class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
