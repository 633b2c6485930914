/*
 * Turns a one-off location result into the reply for a request to list the nearest notifications.
 * With no fix, it broadcasts an empty list. With a fix, it runs three nearest-item queries, one
 * for each region type (geofence, beacon, external), converts the events with
 * TriggerInformationHandler.addNotifications using the icon and colour from preferences, and
 * broadcasts the combined list. The tracker section opened in
 * TriggerInformationHandler.handleIntent is always closed here.
 */
package com.calravik.retail.android.internal.background;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.TriggerKeyStore;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles location updates triggered to list nearest notifications
 */
public class NearestNotificationsListener implements LocationRequestCallback {
    public final TriggerInformationHandler handler;
    public final IntentCallback tracker;

    public NearestNotificationsListener(TriggerInformationHandler handler, IntentCallback tracker) {
        this.handler = handler;
        this.tracker = tracker;
    }

    @Override
    public void onResult(@NonNull Option<LocationFix> locationOpt) {
        try {
            // An empty list is still broadcast on the response action, so a reply goes out whether
            // or not a fix was obtained.
            if (locationOpt.isEmpty()) {
                handler.broadcastList(new ArrayList<>(), "com.calravik.internal.list_nearest_notifications_response");
                return;
            }

            GeoLocation location = locationOpt.get();
            // Unset options fall back to 0 for both the icon and the colour. The same two values
            // are applied to every converted notification.
            final int icon = (Integer) ((PreferenceStore)handler.triggerProvider).getOption("PLOT_SMALL_ICON").getOrElse(0);
            final int color = (Integer) ((PreferenceStore)handler.triggerProvider).getOption("PLOT_ACCENT_COLOR").getOrElse(0);

            // The three queries differ only in region type and in the trigger keys fetched for
            // that type. Each query gets its own loader.
            Collection<GeofenceEvent> geofenceNotifications = handler.locationStore.findNearest(location, 100, true, RegionType.GEOFENCE, ((TriggerKeyStore) handler.triggerStore).getKeys(RegionType.GEOFENCE), NotificationsLoader.create(handler.context, tracker)).items;
            Collection<GeofenceEvent> beaconNotifications = handler.locationStore.findNearest(location, 100, true, RegionType.BEACON, ((TriggerKeyStore) handler.triggerStore).getKeys(RegionType.BEACON), NotificationsLoader.create(handler.context, tracker)).items;
            Collection<GeofenceEvent> externalNotifications = handler.locationStore.findNearest(location, 100, true, RegionType.EXTERNAL, ((TriggerKeyStore) handler.triggerStore).getKeys(RegionType.EXTERNAL), NotificationsLoader.create(handler.context, tracker)).items;

            // The capacity is the sum of the three result sizes, so the list never grows. Items
            // appear in geofence, beacon, external order.
            ArrayList<Parcelable> result = new ArrayList<>(geofenceNotifications.size() + beaconNotifications.size() + externalNotifications.size());
            TriggerInformationHandler.addNotifications(handler, geofenceNotifications, result, icon, color);
            TriggerInformationHandler.addNotifications(handler, beaconNotifications, result, icon, color);
            TriggerInformationHandler.addNotifications(handler, externalNotifications, result, icon, color);

            handler.broadcastList(result, "com.calravik.internal.list_nearest_notifications_response");
        } finally  {
            // Runs even if a query or conversion throws, so every begin in handleIntent is matched
            // by an end.
            tracker.end("BasicTriggerInformation");
        }
    }
}
