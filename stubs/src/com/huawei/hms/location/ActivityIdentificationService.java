package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

/**
 * Stand-in for HMS Location Kit's {@code ActivityIdentificationService}. Activity recognition is
 * the phone's motion sensing, which is not rebuilt here: registering and removing succeed, and no
 * conversion is ever detected. A run can still send the PendingIntent's broadcast with the extras
 * that {@link ActivityConversionResponse} reads.
 */
public class ActivityIdentificationService {
    ActivityIdentificationService(Context context) {
    }

    public Task<Void> createActivityConversionUpdates(ActivityConversionRequest request, PendingIntent pendingIntent) {
        return Tasks.fromResult(null);
    }

    public Task<Void> deleteActivityIdentificationUpdates(PendingIntent pendingIntent) {
        return Tasks.fromResult(null);
    }
}
