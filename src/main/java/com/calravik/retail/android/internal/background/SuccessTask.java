/*
 * Continues an update cycle after a batch was sent. On the dispatcher queue it deletes that batch,
 * then lets sendPending send the next one or end the cycle. Any thrown error first hides the
 * notification and is then rethrown, and the field named callback holds the trigger option passed
 * on to sendPending.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

public class SuccessTask implements DatabaseOperation
{
	public final DataUpdater.EventSender bridge;
	public final Set<Event> events;
	public final Option callback;

	public SuccessTask(DataUpdater.EventSender bridge, Set<Event> events, Option callback)
	{
		this.bridge = bridge;
		this.events = events;
		this.callback = callback;
	}

	@Override
	public void execute()
	{
		try
		{
			this.bridge.outer().eventLogger.deleteEvents(this.events);
			DataUpdater.EventSender.sendPending(this.bridge, this.callback);
		}
		catch (Throwable e)
		{
			this.bridge.hideNotification();
			throw e;
		}
	}
}
