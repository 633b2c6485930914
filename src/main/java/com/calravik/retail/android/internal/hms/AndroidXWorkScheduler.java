/*
 * Schedules the SDK's background jobs through WorkManager and turns their runs back into trigger
 * events. Every request targets PlotWorker, carries the tag "plotwork" and its job name under
 * "work-name", and is enqueued as unique work under a name. stop() enqueues three periodic data
 * and refresh jobs and start() cancels everything with the tag, while scheduleDelay and setActive
 * add or cancel the one-time dwell-check and retry jobs. handleIntent works in two passes: a
 * trigger without the execute flag is re-enqueued as a one-time expedited request that carries the
 * flag, and a trigger with the flag is routed by job name to the inherited listener. The outcome
 * of each WorkManager operation is checked through observeResult on the dispatcher's database
 * thread, and failures are only logged.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class AndroidXWorkScheduler extends TriggerController implements IntentHandler {

  public final Context context;

  /**
   * Read and written through PreferenceStore casts, so the supplied store must be a
   * PreferenceStore. It holds the retry failure count that setActive reads and handleIntent
   * raises.
   */
  public final SettingsStore settings;

  /**
   * Cast to PlotContextRegistry in handleIntent to open and release a trigger context for each
   * executed job.
   */
  public final IntentContext database;

  /**
   * Supplies the database thread on which observeResult checks WorkManager operation results.
   */
  public final HmsTaskDispatcher dispatcher;

  public AndroidXWorkScheduler(final Context context, final SettingsStore settings, final IntentContext database,
                               final HmsTaskDispatcher dispatcher) {
    this.context = context;
    this.settings = settings;
    this.database = database;
    this.dispatcher = dispatcher;
  }

  /**
   * Causes all planned jobs for this tag to be cancelled.
   */
  @Override
  public void start() {
    // Cancels by tag, so it removes every periodic and one-time job built in this class, including
    // the "-execute" requests from handleIntent, since all carry "plotwork".
    WorkManager workManager = WorkManager.getInstance(context);

    workManager.cancelAllWorkByTag("plotwork");
  }

  /**
   * Causes jobs to be scheduled
   */
  @Override
  public void stop() {
    // Each periodic job uses KEEP, so calling this again leaves jobs that are already enqueued,
    // and their timing, untouched. The first job runs every 10800 s (3 h) within the last 1800 s
    // (30 min) of each period, and only on an unmetered network while charging.
    WorkManager workManager = WorkManager.getInstance(context);

    // Schedule data update intervals.
    enqueuePeriodicWork(
        workManager,
        10800L,
        1800L,
        NetworkType.UNMETERED,
        true,
        "Plot-Efficient-Dataupdate"
    );

    // The fallback runs every 28800 s (8 h) with a 30-minute flex window on any connected network
    // and without charging. It can therefore run when the efficient job's unmetered and charging
    // conditions are not met.
    enqueuePeriodicWork(
        workManager,
        28800L,
        1800L,
        NetworkType.CONNECTED,
        false,
        "Plot-Fallback-Dataupdate"
    );

    // Refresh runs every 3600 s (1 h) within its last 600 s (10 min) and has no network
    // constraint; handleIntent routes it to onEnter rather than onExit.
    enqueuePeriodicWork(
        workManager,
        3600L,
        600L,
        NetworkType.NOT_REQUIRED,
        false,
        "Plot-Refresh"
    );
  }

  /**
   * Schedules or cancels the dwell check work request.
   */
  @Override
  public void scheduleDelay(long delayInSeconds) {
    // A zero or negative delay means cancel: the dwell check is removed rather than run at once.
    if (delayInSeconds <= 0) {
      try {
        WorkManager workManager = WorkManager.getInstance(context);
        Operation cancelOperation =
          workManager.cancelUniqueWork("Plot-Dwell-Check");

        // Cancel failures are reported asynchronously by observeResult; the catch covers only
        // exceptions thrown synchronously, such as from getInstance.
        observeResult(cancelOperation, "Plot-Dwell-Check");
      } catch (Exception e) {
        SdkLog.log(context, "AndroidXWorkScheduler", "Failed to cancel task", e);
      }
    } else {
      // enqueueWork uses REPLACE, so each positive delay restarts the dwell timer. For example,
      // scheduleDelay(300) followed by scheduleDelay(60) leaves one check, due 60 s after the
      // second call.
      enqueueWork(
          WorkManager.getInstance(context),
          delayInSeconds,
          NetworkType.NOT_REQUIRED,
          "Plot-Dwell-Check"
      );
    }
  }

  @Override
  public void setActive(boolean active) {
    // Deactivating cancels only the retry job; the periodic jobs stay scheduled.
    if (!active) {
      try {
        WorkManager workManager = WorkManager.getInstance(context);
        Operation cancelOperation =
          workManager.cancelUniqueWork("Plot-Retry-Dataupdate");
        observeResult(cancelOperation, "Plot-Retry-Dataupdate");
      } catch (Exception e) {
        SdkLog.log(context, "AndroidXWorkScheduler", "Failed to cancel task", e);
      }
      return;
    }

    // The delay grows linearly with the failure count that handleIntent raises on each retry run.
    // A count of 0 schedules the retry at once and a count of 3 schedules it after 180 s; a
    // missing value reads as 0.
    Integer notificationFailureCount =
        ((PreferenceStore) settings).getInt("PLOT_NOTIFICATION_FAILURE_COUNT").getOrElse(0);
    long delayInSeconds = notificationFailureCount * 60;
    // The retry needs any connected network. Because of REPLACE, a new setActive(true) resets the
    // delay of a pending retry.
    enqueueWork(
          WorkManager.getInstance(context),
          delayInSeconds,
          NetworkType.CONNECTED,
          "Plot-Retry-Dataupdate"
    );
  }

  /**
   * Enqueues one-time work with the given delay and network constraint.
   */
  public final void enqueueWork(final WorkManager workManager, final long delayInSeconds, final NetworkType network,
                                final String name) {
    OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(PlotWorker.class);

    Constraints.Builder constraintsBuilder = new Constraints.Builder();
    constraintsBuilder.setRequiredNetworkType(network);
    // One-time requests never require charging, unlike the efficient periodic job.
    constraintsBuilder.setRequiresCharging(false);
    workRequestBuilder.setConstraints(constraintsBuilder.build());

    workRequestBuilder.setInitialDelay(delayInSeconds, TimeUnit.SECONDS);
    // The tag lets start() cancel this request together with all the others.
    workRequestBuilder.addTag("plotwork");

    Data.Builder dataBuilder = new Data.Builder();
    dataBuilder.putString("work-name", name);

    workRequestBuilder.setInputData(dataBuilder.build());

    // REPLACE cancels any pending or running request under the same name before this one is
    // enqueued.
    Operation enqueueOperation = workManager.enqueueUniqueWork(
        name,
        ExistingWorkPolicy.REPLACE,
        workRequestBuilder.build()
    );

    observeResult(enqueueOperation, name);
  }

  public final void enqueuePeriodicWork(final WorkManager workManager, final long intervalInSeconds,
                                        final long flexIntervalInSeconds, final NetworkType network,
                                        final boolean shouldCharge, final String name) {
    // Interval and flex are given in seconds. WorkManager raises values below its minimums (a
    // 15-minute interval and a 5-minute flex), and all three callers stay above these.
    PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(PlotWorker.class,
        intervalInSeconds, TimeUnit.SECONDS, flexIntervalInSeconds, TimeUnit.SECONDS);

    Constraints.Builder constraintsBuilder = new Constraints.Builder();
    constraintsBuilder.setRequiredNetworkType(network);
    constraintsBuilder.setRequiresCharging(shouldCharge);
    workRequestBuilder.setConstraints(constraintsBuilder.build());

    workRequestBuilder.addTag("plotwork");

    Data.Builder dataBuilder = new Data.Builder();
    dataBuilder.putString("work-name", name);

    workRequestBuilder.setInputData(dataBuilder.build());

    // KEEP leaves an existing periodic job under this name unchanged. A changed interval or
    // constraint here therefore does not reach a job that is already enqueued, and repeated calls
    // do not restart its period.
    Operation enqueueOperation = workManager.enqueueUniquePeriodicWork(
        name,
        ExistingPeriodicWorkPolicy.KEEP,
        workRequestBuilder.build()
    );

    observeResult(enqueueOperation, name);
  }

  /**
   * Logs a failure of the asynchronous WorkManager operation, checked on the database thread.
   */
  public final void observeResult(final Operation operation, final String name) {
    // The result future completes once WorkManager has applied the operation, and fails if it
    // could not.
    ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
    Callback callback = new Callback() {
      @Override
      public void onResult(Object futureResult) {
        ListenableFuture<Operation.State.SUCCESS> future = (ListenableFuture) futureResult;
        try {
          // get() does not block, because the listener fires only after the future is done. A
          // failed operation surfaces as an exception and is logged with the job name.
          future.get();
        } catch (Exception e) {
          SdkLog.log(context, "AndroidXWorkScheduler", "Failed to register for: " + name, e);
        }
      }
    };
    // The listener runs through DatabaseThreadExecutor, which queues the FutureCallbackRunnable on
    // the dispatcher's database thread, so the log call happens there rather than on WorkManager's
    // thread.
    result.addListener(new FutureCallbackRunnable(dispatcher, callback, result),
        new DatabaseThreadExecutor(dispatcher));
  }

  @Override
  public Collection<String> getActions() {
    // handleIntent handles both actions: the trigger action executes or re-enqueues a job, and the
    // initialize action schedules the periodic jobs.
    return Arrays.asList("com.calravik.work-trigger", "com.calravik.work-initialize");
  }

  @Override
  public void handleIntent(Intent intent, IntentCallback callback) {
    if ("com.calravik.work-trigger".equals(intent.getAction())) {

      // The job name comes from the "extra-work-name" extra, a different key from the "work-name"
      // input data set on requests.
      String name = intent.getStringExtra("extra-work-name");

      // An absent flag defaults to false, so a trigger without it takes the re-enqueue branch
      // below.
      Boolean executeWork = intent.getBooleanExtra("plot_execute_work", false);

      if (executeWork) {
        // Opens a trigger context for this job run. It is released after the name dispatch
        // whichever branch ran, including for names that match no branch.
        Option<Trigger> event = ((PlotContextRegistry) database)
            .createContext(TriggerSource.TRIGGER_JOB, "", AndroidXWorkScheduler.class);
        SdkLog.log(context, event, "AndroidXWorkScheduler", "Starting in background for task: %s", name);
        // Each executed retry raises the failure count by one, which adds 60 s to the next retry
        // delay computed in setActive.
        if ("Plot-Retry-Dataupdate".equals(name)) {
          Integer failureCount =
              ((PreferenceStore) settings).getInt("PLOT_NOTIFICATION_FAILURE_COUNT").getOrElse(0);
          ((PreferenceStore) settings).putInt("PLOT_NOTIFICATION_FAILURE_COUNT", failureCount + 1);
        }

        if ("Plot-Efficient-Dataupdate".equals(name) ||
            "Plot-Fallback-Dataupdate".equals(name) ||
            "Plot-Retry-Dataupdate".equals(name)) {
          // All three data update jobs are reported through onExit.
          listener.onExit(callback, event);

          // Make sure the fallback data update stays scheduled
          WorkManager workManager = WorkManager.getInstance(context);
          enqueuePeriodicWork(
              workManager,
              28800L,
              1800L,
              NetworkType.CONNECTED,
              false,
              "Plot-Fallback-Dataupdate"
          );

        } else if ("Plot-Refresh".equals(name)) {
          // Refresh and the dwell check both end in onEnter.
          listener.onEnter(callback, event);
        } else if ("Plot-Dwell-Check".equals(name)) {
          listener.onEnter(callback, event);
        }

        ((PlotContextRegistry) database).releaseContext(event);
      } else {
        // The one-time request carries the job name and the execute flag as input data; it has no
        // constraints and no delay.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("work-name", name);
        dataBuilder.putBoolean("plot_execute_work", true);
        Data workData = dataBuilder.build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PlotWorker.class)
          .setInputData(workData)
          .addTag("plotwork")
          .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
          .build();

        // Upgrade it to an expedited work if there is an open quota
        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP ignores this request while one with the same name is still pending, so repeated
        // triggers do not stack. It has a name of its own: under the job's name KEEP would find the
        // job itself pending (a periodic job always is) and drop it.
        Operation operation = workManager.enqueueUniqueWork(
          name + "-execute",
          ExistingWorkPolicy.KEEP,
          workRequest);

        // Failures are logged under the original job name, not under the "-execute" unique name.
        observeResult(operation, name);
      }
    } else if ("com.calravik.work-initialize".equals(intent.getAction())) {
      // Initialization calls stop(), which enqueues the periodic jobs; because of KEEP, jobs that
      // are already scheduled keep their timing.
      stop();
    }
  }

}
