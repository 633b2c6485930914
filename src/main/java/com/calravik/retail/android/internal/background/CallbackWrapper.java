/*
 * Wraps a result callback so that each result goes first to the delegate, and then the notifier's
 * "BasicNotificationService_clearAccount" hold is released.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

public class CallbackWrapper implements UpdateResults.ResultCallback {
	public final UpdateResults.ResultCallback delegate;
	public final IntentCallback notifier;

	public CallbackWrapper(DataUpdater outer, UpdateResults.ResultCallback delegate, IntentCallback notifier) {
		this.delegate = delegate;
		this.notifier = notifier;
	}

	@Override
	public void onResult(boolean success, Option<Trigger> tOption) {
		// The delegate runs before the release, so the hold lasts while it handles the result.
		this.delegate.onResult(success, tOption);
		this.notifier.release("BasicNotificationService_clearAccount");
	}
}
