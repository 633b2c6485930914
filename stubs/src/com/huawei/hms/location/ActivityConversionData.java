/*
 * Holds one activity type and conversion type, fixed.
 */
package com.huawei.hms.location;

/**
 * Stand-in for HMS Location Kit's {@code ActivityConversionData}: one detected conversion.
 */
public class ActivityConversionData {
    private final int activityType;
    private final int conversionType;

    ActivityConversionData(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getConversionType() {
        return conversionType;
    }
}
