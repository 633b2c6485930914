package com.calravik.retail.android.internal.core;

/**
 * Facts about the host app and device that the phone-state report sends.
 */
public interface DeviceInfoBase {
    String getAppLabel();

    String getAppVersionName();

    String getFrameworkName();

    String getFrameworkVersion();

    String getDeviceManufacturer();

    String getDeviceModel();

    /** Whether the app filters notifications before they are shown. */
    boolean hasFilterNotifications();

    /** Whether the app handles opened notifications itself. */
    boolean hasCustomEventHandler();

    /** Whether the app handles geotriggers. */
    boolean hasCustomGeotriggerHandler();

    /** Whether the app filters events before they are stored. */
    boolean hasEventFilter();
}
