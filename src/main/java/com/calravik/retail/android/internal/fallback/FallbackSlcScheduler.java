/*
 * Drives the fallback significant-location check with a repeating alarm. onTrigger schedules an
 * inexact repeating elapsed-realtime wakeup that broadcasts the fallback-slc action to
 * PlotBroadcastHandler, and onStart cancels it. handleIntent answers that broadcast by asking
 * FallbackLocationDao for a fix. The result comes back through FallbackSlcCallback, which passes
 * it to onLocationUpdate and then ends the work begun here.
 */
package com.calravik.retail.android.internal.fallback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.util.None;

import java.util.Collection;
import java.util.Collections;

public final class FallbackSlcScheduler extends SignificantLocationTrigger {
  public final FallbackLocationDao locationDao;
  public Context context2;
  public ContextHolder contextWrapper;
  public AlarmScheduler alarmScheduler;
  public final DatabaseConnection connection;

  public FallbackSlcScheduler(Context context, ContextHolder contextWrapper,
                              SettingsStore preferences, AlarmScheduler alarmScheduler,
                              DatabaseConnection connection,
                              FallbackLocationDao locationDao,
                              IntentContext intentContext) {
    super(context, preferences, intentContext);
    this.context2 = context;
    this.contextWrapper = contextWrapper;
    this.alarmScheduler = alarmScheduler;
    this.locationDao = locationDao;
    this.connection = connection;
  }

  @Override
  public void onTrigger(int triggerIntervalMinutes, IntentCallback completionCallback) {
    // The first alarm fires one full interval after now. It is measured on the elapsed-realtime
    // clock, so wall-clock changes do not move it.
    long last = alarmScheduler.clock.elapsedRealtime();
    long triggerIntervalMillis = 3600000000L;

    alarmScheduler.alarmManager.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        last + triggerIntervalMillis,
        triggerIntervalMillis,
        getPendingIntent());
  }

  /**
   * The intent is built the same way each time: same action, target class and request code 0. That
   * way the PendingIntent cancelled in onStart matches the one scheduled in onTrigger, and
   * FLAG_UPDATE_CURRENT reuses it instead of adding another.
   */
  public final PendingIntent getPendingIntent() {
    Intent intent = new Intent("com.calravik.fallback-slc",
                               (Uri)null,
                               context2,
                               PlotBroadcastHandler.class);
    return PendingIntent.getBroadcast(contextWrapper.context, 0,
        intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public void onStart(IntentCallback completionCallback) {
    alarmScheduler.alarmManager.cancel(getPendingIntent());
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singletonList("com.calravik.fallback-slc");
  }

  @Override
  public void handleIntent(Intent intent, IntentCallback completionCallback) {
    if ("com.calravik.fallback-slc".equals(intent.getAction())) {
      // Opens the FallbackSlcTrigger unit of work. FallbackSlcCallback ends it once the result
      // arrives, even if handling that result throws. No trigger context is passed to the request.
      completionCallback.begin("FallbackSlcTrigger");

      locationDao.requestLocation(
          new FallbackSlcCallback(this, completionCallback),
          None.getInstance());
    }
  }

}
