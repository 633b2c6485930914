package com.calravik.retail.android.internal.storage;

/**
 * The segmentation_property table: the property conditions of a campaign.
 */
public final class SegmentationPropertyTable {
    public static final String TAG = "i";

    private SegmentationPropertyTable() {
    }
}
