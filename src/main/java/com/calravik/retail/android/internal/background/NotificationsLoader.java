/*
 * Creates a one-shot listener that holds a "NotificationsLoaded" acquisition on the callback from
 * creation until the loaded notifications arrive.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionEvent;

import java.util.List;

public class NotificationsLoader {
	public static Listener create(Context c, IntentCallback ic) {
		// The hold is acquired before the listener exists, so it covers the whole load; onLoaded
		// releases it.
		ic.acquire("NotificationsLoaded");
		return new LoadedListener(c, ic);
	}

	public interface Listener {
		void onLoaded(List<RegionEvent> regionEvents, List<GeofenceEvent> geofenceEvents, LocationFix l);
		boolean isRepeating();
	}

	public static class LoadedListener implements Listener {
		private final Context c;
		private final IntentCallback ic;

		public LoadedListener(Context c, IntentCallback ic) {
			this.c = c;
			this.ic = ic;
		}

		@Override
		public void onLoaded(List<RegionEvent> regionEvents, List<GeofenceEvent> geofenceEvents, LocationFix l) {
			// Only the geofence events are broadcast; the region events and the location are not
			// used here.
			RefreshBroadcaster.broadcastNearestNotifications(geofenceEvents, c, ic);
			ic.release("NotificationsLoaded");
		}

		@Override
		public boolean isRepeating() {
			return false;
		}
	}
}
