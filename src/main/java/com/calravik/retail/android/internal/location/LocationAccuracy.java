/*
 * Lists location accuracy levels, each with the description string it carries.
 */
package com.calravik.retail.android.internal.location;

public enum LocationAccuracy {
    PRECISE("accurate"),
    APPROXIMATE("approximate"),
    UNDEFINED("unknown");

    public final String description;

    LocationAccuracy(String description) {
        this.description = description;
    }
}
