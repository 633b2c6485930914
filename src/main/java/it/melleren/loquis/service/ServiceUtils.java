package it.melleren.loquis.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in the app's preferences whether the background location service is requesting
 * updates, so the state survives the service being stopped and restarted.
 */
public class ServiceUtils {

    private static final String filename = "locationService";

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        settings.edit().putBoolean("requestingLocationUpdates", requestingLocationUpdates).apply();
    }
}
