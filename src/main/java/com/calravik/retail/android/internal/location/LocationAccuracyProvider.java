package com.calravik.retail.android.internal.location;

import android.content.pm.PackageManager;

import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;

public interface LocationAccuracyProvider {
    PermissionManager getContextHolder();
    void addListener(Callback<LocationPermission> callback);

    /**
     * Coarse without fine gives APPROXIMATE. Otherwise hasFineLocation decides between PRECISE and
     * UNDEFINED. getContextHolder must return a PermissionChecker, or the cast throws.
     */
    default LocationAccuracy getAccuracy() {
        PermissionChecker permissionManager = (PermissionChecker) getContextHolder();
        boolean coarseLocationChecked = permissionManager.context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        // Coarse location without fine location means only approximate location is allowed.
        if (coarseLocationChecked && permissionManager.context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return LocationAccuracy.APPROXIMATE;
        }

        // Reached when coarse is not granted or fine is granted.
        return ((PermissionChecker) getContextHolder()).hasFineLocation()
                ? LocationAccuracy.PRECISE : LocationAccuracy.UNDEFINED;
    }
}
