package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

/**
 * Stand-in for HMS Location Kit's {@code ActivityIdentificationService}. Activity recognition is
 * the phone's motion sensing, which is not rebuilt here: registering and removing succeed, and no
 * conversion is ever detected. It keeps the last registration, so that a run can send the
 * PendingIntent's broadcast with the extras that {@link ActivityConversionResponse} reads, as the
 * library does on a conversion.
 */
public class ActivityIdentificationService {
    /** The conversions and PendingIntent last registered; null when none is. */
    public static volatile ActivityConversionRequest request;
    public static volatile PendingIntent pendingIntent;

    ActivityIdentificationService(Context context) {
    }

    public Task<Void> createActivityConversionUpdates(ActivityConversionRequest request, PendingIntent pendingIntent) {
        ActivityIdentificationService.request = request;
        ActivityIdentificationService.pendingIntent = pendingIntent;
        return Tasks.fromResult(null);
    }

    public Task<Void> deleteActivityConversionUpdates(PendingIntent pendingIntent) {
        if (pendingIntent.equals(ActivityIdentificationService.pendingIntent)) {
            request = null;
            ActivityIdentificationService.pendingIntent = null;
        }
        return Tasks.fromResult(null);
    }
}
