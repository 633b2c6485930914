package com.huawei.hms.location;

/**
 * Stand-in for HMS Location Kit's {@code LocationSettingsResponse}: the answer of a passed
 * settings check; callers read nothing from it.
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
