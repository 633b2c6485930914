/*
 * Sends all stored events when at least one is older than the owner's suspend interval, and
 * otherwise reports a false result with no update.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class StaleEventCheck implements DataUpdater.UpdateTask {
	public final Option<Trigger> contextOption;
	public final TriggerSource trigger;

	public final DataUpdater owner;

	public StaleEventCheck(DataUpdater dataUpdater, TriggerSource triggerType, Option<Trigger> contextOption) {
		owner = dataUpdater;
		this.trigger = triggerType;
		this.contextOption = contextOption;
	}

	@Override
	public void execute(UpdateResults.ResultCallback resultCallback) {
		Set<Event> events = this.owner.eventLogger.loadEvents();
		Calendar threshold = this.owner.clock.utcCalendar();
		// The threshold is now minus the suspend interval in seconds; an event dated before it
		// counts as stale.
		threshold.add(Calendar.SECOND, DataUpdater.getSuspendInterval(this.owner) * -1);

		boolean stale = false;
		for (Event e : events) {
			if (isStale(e, threshold)) {
				stale = true;
				break;
			}
		}

		if (stale) {
			// Every loaded event is sent, not only the stale ones, with no location, accuracy or
			// version.
			DataUpdater.sendEvents(this.owner, events, null, null, null, this.trigger, resultCallback, this.contextOption);
		} else {
			resultCallback.onResult(false, contextOption);
		}
	}

	private boolean isStale(Event e, Calendar compareTo) {
		Date date = e.getTime();
		Calendar d = Calendar.getInstance();
		d.setTime(date);
		// Calendar.before compares instants in milliseconds, so the default-zone calendar and the
		// UTC threshold compare correctly.
		boolean stale = d.before(compareTo);
		if (stale) {
			String s = e.toString();
		}
		return stale;
	}
}
