/*
 * Broadcasts location and nearby-notification updates to the host app. Each public helper converts
 * its data into Parcelables and passes them to broadcastIntent. broadcastIntent builds an intent
 * under the app-specific full action name, restricts it to the app's package and attaches either a
 * location or a notification list. It then hands the intent to IntentDispatcher together with the
 * receiver class found for the short action name.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.common.ActionNames;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentDispatcher;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.platform.AppInfoProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.List;

public final class RefreshBroadcaster {

	public static void broadcastNearestNotifications(final List<GeofenceEvent> notifications, final Context context, IntentCallback intentCallback) {
		final ArrayList<Parcelable> parcelables = new ArrayList<>();
		for (final GeofenceEvent notification : notifications) {
			// Each event is wrapped individually. An empty input list still broadcasts an empty
			// notifications list.
			parcelables.add(FilterableNotification.FACTORY.create(notification, null, 0, 0));
		}
		broadcastIntent("plot.NearestNotificationsLoaded", context, None.<Parcelable>getInstance(), new Some<>(parcelables), intentCallback);
	}

	public static void broadcastNewLocation(final Option<LocationFix> location, final Context context, IntentCallback intentCallback) {
		// With no fix, nothing is broadcast.
		if (location.isDefined()) {
			// Only accuracy, latitude and longitude are copied; the other Location fields keep
			// their defaults.
			final Location androidLocation = new Location("PLOT");
			androidLocation.setAccuracy(location.get().accuracy);
			androidLocation.setLatitude(location.get().latitude);
			androidLocation.setLongitude(location.get().longitude);
			broadcastIntent("plot.NewLocation", context, new Some<Parcelable>(androidLocation), None.<ArrayList<Parcelable>>getInstance(), intentCallback);
		}
	}

	public static void broadcastIntent(final String intentName, final Context context, final Option<Parcelable> extraParcel, final Option<ArrayList<Parcelable>> extraParcelableArrayList, final IntentCallback intentCallback) {
		// A null context skips the broadcast without any log.
		if (context != null) {
			String fullIntentName = ActionNames.getFullName(context, intentName);
			Intent intent = new Intent(fullIntentName);
			intent.setPackage(context.getPackageName());
			// A defined parcel is sent as "location" and the list option is ignored. Otherwise the
			// list option is unwrapped with get, so callers pass one of the two defined.
			if (extraParcel.isDefined()) {
				intent.putExtra("location", extraParcel.get());
			} else {
				intent.putParcelableArrayListExtra("notifications", extraParcelableArrayList.get());
			}

			SdkLog.debug(context, None.getInstance(), "NotificationRefreshNotifier", "Sending intent: %s", intent.getAction());
			// The receiver lookup uses the short intentName, while the intent's action uses the
			// full name built above.
			IntentDispatcher.dispatch("NotificationRefreshNotifier", intentCallback, intent, AppInfoProvider.findSingleReceiverClass(intentName, None.getInstance(), context), context);
		}
	}

}
