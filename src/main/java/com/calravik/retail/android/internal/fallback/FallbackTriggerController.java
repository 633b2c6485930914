package com.calravik.retail.android.internal.fallback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;

/**
 * The fallback backend's job scheduler: the same jobs as AndroidXWorkScheduler (periodic data
 * updates, refresh, dwell check, retry), kept with AlarmManager because WorkManager may be absent.
 * As there, start() cancels the periodic jobs and stop() schedules them. Each alarm comes back
 * through PlotBroadcastHandler with the job's name, and the listener is told as the worker's jobs
 * tell it.
 */
public class FallbackTriggerController extends TriggerController implements IntentHandler {
  public static final String ACTION = "com.calravik.fallback-trigger";

  public final Context context;
  public final AlarmScheduler alarmScheduler;
  public final IntentContext intentContext;

  public FallbackTriggerController(Context context, AlarmScheduler alarmScheduler, IntentContext intentContext) {
    this.context = context;
    this.alarmScheduler = alarmScheduler;
    this.intentContext = intentContext;
  }

  /**
   * One PendingIntent per job: the job's name is the intent's data, so each job has its own alarm
   * and setting it again replaces the pending one.
   */
  public final PendingIntent getPendingIntent(String name) {
    Intent intent = new Intent(ACTION, Uri.fromParts("plot-job", name, null), context, PlotBroadcastHandler.class);
    intent.putExtra("extra-work-name", name);
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public void start() {
    alarmScheduler.alarmManager.cancel(getPendingIntent("Plot-Efficient-Dataupdate"));
    alarmScheduler.alarmManager.cancel(getPendingIntent("Plot-Fallback-Dataupdate"));
    alarmScheduler.alarmManager.cancel(getPendingIntent("Plot-Refresh"));
  }

  @Override
  public void stop() {
    // Same periods as the worker's jobs. Alarms carry no network or charging constraint, so the
    // efficient update runs on its period alone.
    schedulePeriodic("Plot-Efficient-Dataupdate", 10800L);
    schedulePeriodic("Plot-Fallback-Dataupdate", 28800L);
    schedulePeriodic("Plot-Refresh", 3600L);
  }

  public final void schedulePeriodic(String name, long intervalSeconds) {
    long intervalMillis = intervalSeconds * 1000;
    alarmScheduler.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        alarmScheduler.clock.elapsedRealtime() + intervalMillis, intervalMillis, getPendingIntent(name));
  }

  @Override
  public void scheduleDelay(long delayInSeconds) {
    // A delay of zero or less cancels the pending dwell check, as in AndroidXWorkScheduler.
    PendingIntent intent = getPendingIntent("Plot-Dwell-Check");
    alarmScheduler.alarmManager.cancel(intent);
    if (delayInSeconds > 0) {
      alarmScheduler.scheduleAlarm(delayInSeconds, intent);
    }
  }

  @Override
  public void setActive(boolean active) {
    // Without a failure count kept here, a retry waits one minute.
    PendingIntent intent = getPendingIntent("Plot-Retry-Dataupdate");
    alarmScheduler.alarmManager.cancel(intent);
    if (active) {
      alarmScheduler.scheduleAlarm(60, intent);
    }
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singleton(ACTION);
  }

  @Override
  public void handleIntent(Intent intent, IntentCallback callback) {
    if (!ACTION.equals(intent.getAction())) {
      return;
    }
    String name = intent.getStringExtra("extra-work-name");
    Option<Trigger> event = intentContext.createContext(TriggerSource.TRIGGER_JOB, "", FallbackTriggerController.class);
    try {
      // Data updates call onExit, refresh and dwell call onEnter, as the worker's jobs do.
      if ("Plot-Efficient-Dataupdate".equals(name) || "Plot-Fallback-Dataupdate".equals(name)
          || "Plot-Retry-Dataupdate".equals(name)) {
        listener.onExit(callback, event);
      } else if ("Plot-Refresh".equals(name) || "Plot-Dwell-Check".equals(name)) {
        listener.onEnter(callback, event);
      }
    } finally {
      intentContext.releaseContext(event);
    }
  }
}
