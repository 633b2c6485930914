package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Location Kit's {@code ActivityConversionRequest}: the activity conversions to
 * register for.
 */
public class ActivityConversionRequest {
    final List<ActivityConversionInfo> conversions;

    public ActivityConversionRequest(List<ActivityConversionInfo> conversions) {
        this.conversions = new ArrayList<>(conversions);
    }
}
