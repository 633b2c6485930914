/*
 * Callback for enter and exit events. CompositeTriggerListener sends each call to every listener
 * in its collection, in that collection's iteration order, with the same callback and trigger.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface TriggerListener {
  void onEnter(IntentCallback intentCallback, Option<Trigger> trigger);
  void onExit(IntentCallback intentCallback, Option<Trigger> trigger);

  final class CompositeTriggerListener implements TriggerListener {
    public final Collection<TriggerListener> listeners;

    public CompositeTriggerListener(Collection<TriggerListener> listeners) {
      // The collection is stored by reference, not copied, so later changes to it change who is
      // notified.
      this.listeners = listeners;
    }

    @Override
    public void onEnter(IntentCallback intentCallback, Option<Trigger> trigger) {
      for (TriggerListener listener: listeners) {
        listener.onEnter(intentCallback, trigger);
      }
    }

    @Override
    public void onExit(IntentCallback intentCallback, Option<Trigger> trigger) {
      for (TriggerListener listener: listeners) {
        listener.onExit(intentCallback, trigger);
      }
    }
  }
}
