/*
 * Groups a clock, a trigger controller and a beacon store into one object whose final fields are
 * set once in the constructor.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.data.BeaconStore;

public class PageDependencies {

	public final Clock clock;
	public final TriggerController locationClient;
	public final BeaconStore preferences;

	public PageDependencies(Clock clock, TriggerController locationClient, BeaconStore preferences) {
		this.clock = clock;
		this.locationClient= locationClient;
		this.preferences = preferences;
	}
}
