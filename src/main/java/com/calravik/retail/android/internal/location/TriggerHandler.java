/*
 * Declares the three inputs a trigger handler receives: a MatchResult, an ActivityListener event
 * and a ScanResult. The result and scan handlers also get the IntentCallback and optional Trigger
 * of the current run.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.scanning.ScanResult;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.scanning.ScanResult;
import com.calravik.retail.android.internal.util.Option;

public interface TriggerHandler {
  void handleSegments(MatchResult result, IntentCallback callback, Option<Trigger> trigger);
  void handleTrigger(ActivityListener event);
  void handleScanResults(ScanResult scanResult, IntentCallback callback, Option<Trigger> trigger);
}
