/*
 * Decides whether a notification data update should run now and, if so, sends the stored events
 * through DataUpdater.sendEvents with the current location. Push triggers finish at once as
 * successful. Otherwise the choice rests on the time since the last saved timestamp, the distance
 * moved since the last location update, the ideal-window flag and a force flag from settings. When
 * the update runs, the timestamp is saved and the force flag is cleared before sending.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public class NotificationUpdate implements DataUpdater.UpdateTask {
	public final Option<Trigger> contextOption;
	public final TriggerSource trigger;
	public final LocationFix location;
	public final boolean idealWindow;
	public final DataUpdater owner;

	public NotificationUpdate(DataUpdater dataUpdater, TriggerSource trigger, Option<Trigger> contextOption, LocationFix location, boolean idealWindow) {
		this.owner = dataUpdater;
		this.trigger = trigger;
		this.contextOption = contextOption;
		this.location = location;
		this.idealWindow = idealWindow;
	}

	@Override
	public void execute(UpdateResults.ResultCallback resultCallback) {
		if (TriggerSource.TRIGGER_PUSH.equals(this.trigger)) {
			resultCallback.onResult(true, contextOption);
			return;
		}
		long now = this.owner.clock.utcCalendar().getTimeInMillis();
		long lastUpdate = this.owner.settings.getLong("PLOT_NOTIFICATIONS_TIMESTAMP").getOrElse(0L);
		Option<LocationUpdate> lastLocationUpdate = this.owner.settings.getLastLocationUpdate();
		int distanceTrigger = this.owner.settings.getInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").getOrElse(0);
		boolean forceUpdate = this.owner.settings.getBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE").getOrElse(false);
		// A forced update replaces the configured minimum interval, in seconds, with the owner's
		// retryLimit.
		int minInterval = forceUpdate
				? this.owner.retryLimit
				: this.owner.settings.getInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").getOrElse(this.owner.minUpdateInterval);

		// With no previous location the device counts as moved; otherwise the distance must exceed
		// distanceTrigger times minDistance, for example 3 times 100 gives 300.
		boolean moveTrigger = lastLocationUpdate.isEmpty() || Conversions.distanceBetween(lastLocationUpdate.get(), new Some<LocationFix>(location)) > (distanceTrigger * this.owner.minDistance);
		// Math.abs makes a saved timestamp in the future count the same as one in the past; with
		// no saved timestamp, lastUpdate is 0, so the gap is the whole current epoch time and
		// tooSoon is false.
		boolean tooSoon = Math.abs(now - lastUpdate) < minInterval * 1000L;
		boolean tooLate = Math.abs(now - lastUpdate) > (DataUpdater.getSuspendInterval(this.owner) * 1000L);
		boolean beforeSuspend = (Math.abs(now - lastUpdate) < this.owner.settings.getInt("PLOT_SUSPEND_INTERVAL").getOrElse(0) * 1000L);

		if (idealWindow) {
			SdkLog.log(this.owner.context, this.contextOption, "BasicNotificationService", "Performing data update during ideal window.");
		} else if (moveTrigger) {
			if (tooSoon) {
				SdkLog.log(this.owner.context, this.contextOption, "BasicNotificationService", "Device has moved significantly, but previous update was too recent.");
			} else {
				SdkLog.log(this.owner.context, this.contextOption, "BasicNotificationService", "Device has moved significantly.");
			}
		}

		// && binds tighter than ||, so tooLate or idealWindow alone start an update, while
		// movement or force also need tooSoon and beforeSuspend to be false; for example,
		// minInterval 300 with 100 seconds elapsed blocks a move-triggered update.
		if (tooLate || idealWindow || (moveTrigger || forceUpdate) && !tooSoon && !beforeSuspend) {
			Option<Long> vs = this.owner.settings.getLong("PLOT_BEACON_NOTIFICATION_VERSION");
			this.owner.settings.putLong("PLOT_NOTIFICATIONS_TIMESTAMP", this.owner.clock.utcCalendar().getTimeInMillis());
			if (forceUpdate) {
				this.owner.settings.setForceUpdate(false);
			}
			DataUpdater.sendEvents(this.owner, this.owner.eventLogger.loadEvents(), this.location, location.accuracy, vs, this.trigger, resultCallback, this.contextOption);
		} else {
			// Skipping the update is still reported as success.
			resultCallback.onResult(true, contextOption);
		}
	}
}
