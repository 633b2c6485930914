package com.calravik.retail.android.internal.model;

/**
 * One segmentation property of a campaign, e.g. plot_current_activity = "w".
 */
public final class GeofenceProperty {
    public final String key;
    public final Object value;

    public GeofenceProperty(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
