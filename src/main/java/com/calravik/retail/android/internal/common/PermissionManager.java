package com.calravik.retail.android.internal.common;

/**
 * Answers whether the app holds the location permissions the SDK needs.
 */
public interface PermissionManager {
    boolean hasLocationPermission();

    boolean hasBackgroundPermission();

    /** Whether location may be used at all. */
    boolean isGranted();
}
