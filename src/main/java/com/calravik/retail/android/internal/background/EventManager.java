/*
 * Records events and decides where each one goes. dispatchEvent looks up a receiver for
 * "plot.FilterEvents" once and caches it, then either sends the event to that receiver in an
 * intent or stores it through persistEvent. The recording methods build an Event from a type, a
 * date and string extras, and each of them passes it to dispatchEvent. Incoming "plot.StoreEvents"
 * intents carry an event list that is persisted one event at a time, and deleteEvents removes
 * stored rows by id with a parameterised query.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.platform.AppInfoProvider;
import com.calravik.retail.android.internal.common.ActionNames;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentDispatcher;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.core.DeviceInfoBase;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Logs events, and relays the logging intent to the (user-configured) plot.FilterEvents receiver,
 * if available.
 */
public class EventManager implements IntentHandler {
	public final Context context;
	public final EventStore eventStore;
	public final SettingsStore preferences;
	public final Logger serviceLocator;
	public final DeviceInfoBase filterConfig;
	/**
	 * Null means the receiver lookup has not run yet; after the first dispatch it holds the
	 * result, empty or not, so later dispatches reuse it.
	 */
	public Option<Class<?>> filterClass;

	public EventManager(Context c, EventStore eventStore, DeviceInfoBase ac,
				 Logger ms,
				 SettingsStore preferences) {
		this.context = c;
		this.eventStore = eventStore;
		this.filterConfig = ac;
		this.serviceLocator = ms;

		this.preferences = preferences;
	}

	public void recordEvent(String type, Date eventDate, Map<String, String> extra) {
		dispatchEvent(new Event(type, eventDate, extra), None.<Trigger> getInstance());
	}

	public Set<Event> loadEvents() {
		return eventStore.loadEvents();
	}

	public void recordEventWithContext(String type, Date date, Map<String, String> extra, Option<Trigger> t) {
		// The caller's map is changed in place, so it must be mutable; with no trigger it is
		// passed on untouched.
		if (t.isDefined()) {
			extra.put("context_id", t.get().id.toString());
			extra.put("trigger", t.get().type.name);
		}

		dispatchEvent(new Event(type, date, extra), t);
	}

	public final void persistEvent(Event e) {
		// Storing is on when the setting is absent; when the setting is false, the event is not
		// saved and only its extras are handed to logDiscarded.
		if (preferences.getBoolean("PLOT_STORE_EVENTS").getOrElse(true)) {
			eventStore.insertEvent(e);
		} else {
			ExceptionMessages.logDiscarded(e.getExtra());
		}
	}

	public final void dispatchEvent(Event event, Option<Trigger> contextId) {
		if (filterClass == null) {
			// filterConfig must be an AppInfoProvider here, or the cast throws ClassCastException.
			filterClass = AppInfoProvider.findSingleReceiverClass("plot.FilterEvents", contextId,
					((AppInfoProvider) filterConfig).context);
		}

		if (filterClass.isDefined()) {
			Class<?> targetClass = filterClass.get();
			IntentCallback c = serviceLocator.createCallback("BasicEventService");

			Intent eventRouterIntent = new Intent(context, targetClass);

			String action = ActionNames.getAction(context, "plot.FilterEvents");
			eventRouterIntent.setAction(action);
			// The single event is wrapped in a list because the "events" extra is read as a
			// parcelable list, the same shape handleIntent reads.
			eventRouterIntent.putParcelableArrayListExtra("events",
					new ArrayList<Event>(Collections.singletonList(event)));

			// The callback's lock index goes into the intent, and the lock is released right
			// after dispatch.
			IntentCallback timerHandler = c;
			eventRouterIntent.putExtra("lockIndex", timerHandler.lockIndex());

			IntentContext.putContextId(eventRouterIntent, contextId);

			IntentDispatcher.dispatch("BasicEventService", c, eventRouterIntent,
					AppInfoProvider.findSingleReceiverClass("plot.FilterEvents", contextId,
							((AppInfoProvider) filterConfig).context), context);
			timerHandler.release("BasicEventService");
		} else {
			// Without a filter receiver the event is stored locally, subject to the storage
			// setting.
			persistEvent(event);
		}
	}

	public void recordLocation(Date d, Option<LocationFix> loc, Option<Trigger> t) {
		Map<String, String> extra = new HashMap<String, String>(2);
		// A missing fix is recorded as an empty location with no accuracy; a fix at 52.5 and 13.4
		// becomes the string "52.5,13.4".
		if (loc.isEmpty()) {
			extra.put("location", "");
		} else {
			LocationFix unwrapped = loc.get();
			extra.put("location", unwrapped.latitude + "," + unwrapped.longitude);
			extra.put("accuracy", "" + unwrapped.accuracy);
		}
		dispatchEvent(new Event("location_acquired", d, extra), t);
	}

	public void deleteEvents(Collection<Event> events) {
		SQLiteDatabase db = eventStore.dbHelper.getDatabase();

		int count = events.size();
		String[] ids = new String[count];

		int i = 0;
		for (Event event : events) {
			ids[i++] = event.getId();
		}

		StringBuilder in = new StringBuilder();
		in.append("id");
		in.append(" IN ");
		in.append("(");

		// There is one placeholder per id, so three events give "id IN (?, ?, ?)", and the ids are
		// bound as arguments rather than written into the SQL.
		for (i = 0; i < count; i++) {
			if (i > 0) {
				in.append(", ");
			}
			in.append('?');
		}

		in.append(")");

		String whereClause = in.toString();

		db.delete("events", whereClause, ids);
	}

	public void addPayload(Map<String, String> extra, Map<String, String> payload) {
		eventStore.putPayload(extra, payload);
	}

	@Override
	public Collection<String> getActions() {
		return Collections.singletonList("plot.StoreEvents");
	}

	@Override
	public void handleIntent(Intent intent, IntentCallback ic) {
		String action = intent.getAction();
		// Only this action is handled; any other action is ignored.
		if (action.equals("plot.StoreEvents")) {
			ArrayList<Event> events = intent.getParcelableArrayListExtra("events");
			for (Event e : events) {
				persistEvent(e);
			}
		}
	}
}
