package com.huawei.hms.location;

/**
 * Stand-in for HMS Location Kit's {@code LocationCallback}: receives the fixes of a request made
 * with a callback.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
