/*
 * Reads location and activity-recognition grants through the Context. Either fine or coarse
 * location counts as location permission. Background permission needs that and, from Android Q,
 * the separate background grant. The alias methods all funnel into these checks.
 */
package com.calravik.retail.android.internal.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks the app's runtime permissions. Background location exists as a permission from Android
 * Q; before that, location permission covers the background too.
 */
public class PermissionChecker implements PermissionManager {
    public final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    private boolean granted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasFineLocation() {
        return granted("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean hasLocationPermission() {
        // Coarse alone is enough, so this can be true while hasFineLocation is false.
        return hasFineLocation() || granted("android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override
    public boolean hasBackgroundPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasLocationPermission();
        }
        // From Q the background grant alone is not enough; foreground location must also be held.
        return hasLocationPermission() && granted("android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    public boolean hasBackgroundLocationPermission() {
        return hasBackgroundPermission();
    }

    @Override
    public boolean isGranted() {
        return hasLocationPermission();
    }

    public boolean hasPermission() {
        return hasLocationPermission();
    }

    public boolean hasActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Activity recognition became a runtime permission at Q; below that no grant is asked
            // for, so this returns true.
            return true;
        }
        return granted("android.permission.ACTIVITY_RECOGNITION");
    }
}
