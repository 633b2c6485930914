package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base). There is no Play
 * services host program here, so the answer comes from a setting: the system property
 * {@code stubs.gms.status} or {@link #setStatus(int)}, holding a {@link ConnectionResult} code.
 * The default is {@link ConnectionResult#SUCCESS} (available).
 */
public class GoogleApiAvailability {
    /** System property holding the ConnectionResult code that every check answers. */
    public static final String STATUS_PROPERTY = "stubs.gms.status";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile Integer status;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Sets the ConnectionResult code that checks answer; null goes back to the system property. */
    public static void setStatus(Integer connectionResult) {
        status = connectionResult;
    }

    private static int currentStatus() {
        Integer s = status;
        return s != null ? s : Integer.getInteger(STATUS_PROPERTY, ConnectionResult.SUCCESS);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return currentStatus();
    }

    /** Succeeds when the services are available, else fails with an ApiException of the code. */
    public Task<Void> checkApiAvailability(HasApiKey<?> api, HasApiKey<?>... apis) {
        int code = currentStatus();
        if (code == ConnectionResult.SUCCESS) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new ApiException(new Status(code, "Google Play services unavailable (" + code + ")")));
    }
}
