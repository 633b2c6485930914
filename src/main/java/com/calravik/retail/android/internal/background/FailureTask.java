/*
 * Ends an update cycle after a plain event send fails. Run from the dispatcher queue, it logs the
 * exception, hides the sticky notification and passes true with the stored trigger option to the
 * cycle's callback. It deletes no events and sends no further batch.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class FailureTask implements DatabaseOperation
{
	public final DataUpdater.EventSender eventSender;
	public final Exception exception;
	public final Option option;

	public FailureTask(DataUpdater.EventSender eventSender, Exception exception, Option option)
	{
		this.eventSender = eventSender;
		this.exception = exception;
		this.option = option;
	}

	@Override
	public void execute()
	{
		Logger.logError(this.eventSender.outer().context, "BasicNotificationService", "Failed to send events", this.exception);

		this.eventSender.hideNotification();
		this.eventSender.callback.onResult(true, this.option);
	}
}
