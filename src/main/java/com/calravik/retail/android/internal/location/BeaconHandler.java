/*
 * Defines how beacon monitoring is started and stopped and how a listener is set, and gives
 * default methods that broadcast beacon changes. notifyBeaconChanges calls notifyBeacon once for
 * each condition. notifyBeacon wraps the condition in BeaconDetectionDetails, and sendBeaconIntent
 * sends those details as an intent limited to the app's own package.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.BeaconDetectionDetails;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.common.ActionNames;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentDispatcher;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.AppInfoProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface BeaconHandler {
  void stop(IntentCallback callback);
  void setListener(BeaconListener l);
  void startMonitoring(Collection<UUID> beacons, IntentCallback callback, Option<Trigger> trigger);

  /**
   * Every condition in `in` is sent as ENTER before any condition in `out` is sent as EXIT. Within
   * each set, the order follows the set's iteration order.
   */
  default void notifyBeaconChanges(
      Set<Condition> in, Set<Condition> out, Context context, IntentCallback callback) {
    for (Condition c : in) {
      notifyBeacon(c, TriggerType.ENTER, context, callback);
    }

    for (Condition c : out) {
      notifyBeacon(c, TriggerType.EXIT, context, callback);
    }
  }

  default void notifyBeacon(Condition condition, TriggerType triggerType, Context context, IntentCallback callback) {
    // The UUID, major and minor are turned into strings; the distance is passed as it is.
    BeaconDetectionDetails details =
        new BeaconDetectionDetails(
            triggerType, condition.distance, condition.uuid.toString(), String.valueOf(condition.major),
            String.valueOf(condition.minor)
        );

    sendBeaconIntent(details, context, callback);
  }

  default void sendBeaconIntent(BeaconDetectionDetails details, Context context, IntentCallback callback) {
    // With a null context nothing is sent and the callback is not used.
    if (context != null) {
      String action = ActionNames.qualify(context, "plot.NewBeaconDetection");
      Intent intent = new Intent(action);
      // Limiting the intent to the app's own package keeps the broadcast inside the app.
      intent.setPackage(context.getPackageName());
      intent.putExtra("beacon", details);

      SdkLog.log(context, None.getInstance(), "AltBeaconMonitoringActivity","Sending intent: %s", intent.getAction());
      // The receiver class is looked up by the same "plot.NewBeaconDetection" name that was used
      // to build the action, and the callback is handed to the dispatcher with the intent.
      IntentDispatcher.dispatch("AltBeaconMonitoringActivity", callback, intent, AppInfoProvider.findSingleReceiverClass("plot.NewBeaconDetection", None.getInstance(), context), context);
    }
  }
}
