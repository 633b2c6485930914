package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.TriggerType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The app's report that the device entered or left regions it tracks itself (extra "request").
 * Each region is named by its custom fields; extras are attached to the matching notifications.
 */
public final class ExternalRegionRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public final List<Map<String, String>> regions;
    public final TriggerType triggerType;
    public final Map<String, String> extras;
    /** Whether the regions may be matched without a current location. */
    public final boolean locationOptional;

    public ExternalRegionRequest(List<Map<String, String>> regions, TriggerType triggerType, Map<String, String> extras, boolean locationOptional) {
        this.regions = regions;
        this.triggerType = triggerType;
        this.extras = extras;
        this.locationOptional = locationOptional;
    }
}
