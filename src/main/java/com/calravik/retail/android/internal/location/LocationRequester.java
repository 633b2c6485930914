/*
 * Single-method contract for requesting a location that is reported to a LocationRequestCallback,
 * tagged with an optional trigger.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

public interface LocationRequester {
  void requestLocation(LocationRequestCallback callback, Option<Trigger> trigger);
}
