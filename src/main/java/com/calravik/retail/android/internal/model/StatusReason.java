package com.calravik.retail.android.internal.model;

/**
 * Why a region did or did not give a notification in a match run, as shown in the debug status.
 */
public enum StatusReason {
    DEBUG_MODE_OFF("Debug mode is off"),
    PUBLIC_TOKEN_NOT_SET("Public token is not set"),
    NO_LOCATION_PERMISSION("No location permission"),
    NO_LOCATION_DETERMINED("No location determined"),
    NOTIFICATIONS_NOT_LOADED_YET("Notifications not loaded yet"),
    NO_NOTIFICATION_PERMISSIONS("No notification permissions"),
    INACCURATE_LOCATION("Location too inaccurate"),
    ENTER_STILL_IN_GEOFENCE("Enter: still in %s"),
    EXIT_STILL_IN_GEOFENCE("Exit: still in %s"),
    ENTER_NOT_IN_GEOFENCE("Enter: not in %s"),
    EXIT_NOT_IN_GEOFENCE("Exit: not in %s"),
    SEGMENTATION_FILTERED("Filtered by segmentation");

    public final String description;

    StatusReason(String description) {
        this.description = description;
    }

    /** The description with the region kind filled in, e.g. "Enter: not in beacon". */
    public String describe(RegionType regionType) {
        return String.format(description, regionType.value);
    }
}
