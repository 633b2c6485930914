/*
 * Records an "attribution" analytics event when the send_attribution_event intent arrives, then
 * records a location fix under the same trigger context. handleIntent unpacks the action name and
 * an optional extra map and passes them to sendAttributionEvent. That method checks the
 * service-enabled preference, copies the map and creates a foreground trigger context. It then
 * logs the event and asks LocationRequester for a location, whose callback logs the fix. The one
 * trigger context is shared by the event, the location request and the debug log line.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AttributionEventHandler implements IntentHandler {

	public final Context context;
	public final EventManager eventLogger;

	public final IntentContext pageStore;
	public final LocationRequester locationUpdates;
	public final Clock clock;
	public final SettingsStore settings;

	public AttributionEventHandler(final Context context, final EventManager eventLogger, final IntentContext pageStore, final LocationRequester locationUpdates, final Clock clock, final SettingsStore settings) {
		this.context = context;
		this.eventLogger = eventLogger;
		this.pageStore = pageStore;
		this.locationUpdates = locationUpdates;
		this.clock = clock;
		this.settings = settings;
	}

	public final void sendAttributionEvent(final String actionName, final Map<String, String> extra) {

		// A missing preference counts as enabled. settings must be a PreferenceStore, or this cast
		// throws ClassCastException.
		final boolean plotEnabled = ((PreferenceStore) settings).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE);
		if (!plotEnabled) {
			SdkLog.debug(context, None.getInstance(), "EventInformation", "Not sending attribution event. Plot is disabled.");
			return;
		}

		// Copying leaves the caller's map untouched, which matters when it is the immutable empty
		// map from handleIntent. An action_name key already present in extra is overwritten.
		final Map<String, String> data = new HashMap<String, String>(extra);
		data.put("action_name", actionName);

		final Option<Trigger> triggerOption = pageStore.createContext(TriggerSource.TRIGGER_FOREGROUND, "", AttributionEventHandler.class);
		eventLogger.recordEventWithContext("attribution", new Date(), data, triggerOption);
		// retainContext is called once and releaseContext twice: once in the location callback and
		// once after the debug log at the end of this method.
		pageStore.retainContext(triggerOption);

		locationUpdates.requestLocation(new LocationRequestCallback() {
			@Override
			public void onResult(final Option<LocationFix> location) {
				eventLogger.recordLocation(new Date(), location, triggerOption);
				pageStore.releaseContext(triggerOption);
			}
		}, triggerOption);
		SdkLog.debug(context, triggerOption, "EventInformation", "Sending attribution event '%s' with properties %s", actionName, ExceptionMessages.format(extra));
		pageStore.releaseContext(triggerOption);
	}

	@Override
	public Collection<String> getActions() {
		return Collections.singletonList("com.calravik.internal.send_attribution_event");
	}

	@Override
	public void handleIntent(final Intent intent, final IntentCallback intentCallback) {
		// Intents with any other action are ignored, and intentCallback is not used.
		final String action = intent.getAction();
		if ("com.calravik.internal.send_attribution_event".equals(action)) {
			String actionName = intent.getStringExtra("actionName");
			// If the extra is present it must be a HashMap, because of this unchecked cast. A
			// missing extra becomes an empty map, so sendAttributionEvent never receives null.
			HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("extra");
			if (data != null) {
				sendAttributionEvent(actionName, data);
			} else {
				sendAttributionEvent(actionName, Collections.<String, String>emptyMap());
			}
		}
	}
}
