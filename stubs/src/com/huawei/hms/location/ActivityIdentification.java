package com.huawei.hms.location;

import android.content.Context;

/**
 * Stand-in for HMS Location Kit's {@code ActivityIdentification}: hands out the activity
 * identification service.
 */
public class ActivityIdentification {
    private ActivityIdentification() {
    }

    public static ActivityIdentificationService getService(Context context) {
        return new ActivityIdentificationService(context);
    }
}
