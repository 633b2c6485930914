/*
 * Wraps a caller's result callback for updateIfDue: when the run reports, it resets
 * lastUpdateMillis to -1 under the updater's lock, so the next updateIfDue call may start at once,
 * and then forwards success and trigger unchanged.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

public class UpdateCallback implements PageResultCallbacks.ResultCallback
{
	public final PageResultCallbacks.ResultCallback callback;
	public final DataUpdater outer;

	public UpdateCallback(DataUpdater outer, PageResultCallbacks.ResultCallback callback)
	{
		this.outer = outer;
		this.callback = callback;
	}

	@Override
	public void onResult(boolean success, Option<Trigger> trigger)
	{
		this.outer.guard.getClass();
		synchronized (this.outer.lock)
		{
			this.outer.lastUpdateMillis = -1;
		}

		this.callback.onResult(success, trigger);
	}
}
