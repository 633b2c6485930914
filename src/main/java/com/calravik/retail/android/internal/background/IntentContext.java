package com.calravik.retail.android.internal.background;

import android.content.Intent;

import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

/**
 * This interface is used to pass along the ID of a context an Intent is associated with.
 */
public interface IntentContext {
	/**
	 * The extra is added only when a trigger is present, so readers must accept a missing
	 * CONTEXT_INTENT_ID.
	 */
	static void putContextId(Intent intent, Option<Trigger> contextId) {
		if (!contextId.isEmpty()) {
			intent.putExtra("CONTEXT_INTENT_ID", contextId.get().contextId.toString());
		}
	}
}
