package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS Location Kit's {@code ActivityConversionResponse}: reads the conversions of an
 * activity broadcast, given as two int array extras of the same length (activity types and their
 * conversion types).
 */
public class ActivityConversionResponse {
    public static final String EXTRA_ACTIVITY_TYPES = "com.huawei.hms.location.EXTRA_ACTIVITY_TYPES";
    public static final String EXTRA_CONVERSION_TYPES = "com.huawei.hms.location.EXTRA_CONVERSION_TYPES";

    private final List<ActivityConversionData> data;

    private ActivityConversionResponse(List<ActivityConversionData> data) {
        this.data = data;
    }

    public static boolean containDataFromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES) && intent.hasExtra(EXTRA_CONVERSION_TYPES);
    }

    /** The conversions carried by the intent, or null when it carries none. */
    public static ActivityConversionResponse getDataFromIntent(Intent intent) {
        if (!containDataFromIntent(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] conversions = intent.getIntArrayExtra(EXTRA_CONVERSION_TYPES);
        List<ActivityConversionData> data = new ArrayList<>();
        for (int i = 0; types != null && conversions != null && i < Math.min(types.length, conversions.length); i++) {
            data.add(new ActivityConversionData(types[i], conversions[i]));
        }
        return new ActivityConversionResponse(data);
    }

    public List<ActivityConversionData> getActivityConversionDatas() {
        return data;
    }
}
