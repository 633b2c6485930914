package com.calravik.retail.android.internal.background;

import android.content.Intent;

import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

/**
 * This interface is used to pass along the ID of a context an Intent is associated with.
 */
public interface IntentContext {
	Option<Trigger> createContext(TriggerSource triggerType, String serviceClassName, Class<?> cl);

	Option<Trigger> getContextForIntent(Intent intent);

	void retainContext(Option<Trigger> optContext);

	void releaseContext(Option<Trigger> optContext);

	/**
	 * The extra is added only when a trigger is present, so readers must accept a missing
	 * CONTEXT_INTENT_ID.
	 */
	static void putContextId(Intent intent, Option<Trigger> contextId) {
		if (!contextId.isEmpty()) {
			intent.putExtra("CONTEXT_INTENT_ID", contextId.get().id.toString());
		}
	}
}
