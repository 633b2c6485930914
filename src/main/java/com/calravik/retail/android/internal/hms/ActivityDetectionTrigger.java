/*
 * Registers enter/exit activity-conversion updates with the HMS activity identification service
 * for the activity types drawn from match results, and turns the resulting broadcasts back into
 * transitions for a listener. handleSegments decides whether to register. On the first call it
 * registers directly. Later calls first delete the old updates through handleScanResults and
 * register again once that finishes. Each asynchronous register or delete acquires the callback
 * and retains the trigger context, and releases both in its completion listener. Registration and
 * deletion use the one PendingIntent from getPendingIntent. handleIntent stores each accepted
 * transition and forwards it to the listener set by handleTrigger.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.ActivityConversionData;
import com.huawei.hms.location.ActivityConversionInfo;
import com.huawei.hms.location.ActivityConversionRequest;
import com.huawei.hms.location.ActivityConversionResponse;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationService;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.scanning.ScanResult;
import com.calravik.retail.android.internal.location.ActivityListener;
import com.calravik.retail.android.internal.location.ActivityMonitor;
import com.calravik.retail.android.internal.location.ActivityType;
import com.calravik.retail.android.internal.location.GeofenceTransition;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.SdkLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ActivityDetectionTrigger extends ActivityMonitor implements IntentHandler {
	private static final String LABEL = "BasicActivityDetectionService";

	/**
	 * Age in milliseconds (3,600,000) after which handleSegments renews the registration even if
	 * the activity types have not changed.
	 */
	private static final long MIN_UPDATE_INTERVAL = 60 * 60 * 1000; // 1 hour

	public final Context context;
	public final ActivityIdentificationService activityClient;
	public final PermissionManager permissionChecker;
	public final HmsTaskDispatcher taskExecutor;
	public final Clock clock;

	public final IntentContext eventTracker;

	/**
	 * The types last passed to registration; null until the first handleSegments call, then
	 * compared against new results to detect a change.
	 */
	public Set<ActivityType> activeTypes;

	public ActivityListener listener;
	public final EventManager store;
	public final SettingsStore configuration;
	/**
	 * Type of the most recent accepted ENTER; handleIntent uses it to drop a repeated ENTER for
	 * the same type.
	 */
	public ActivityType currentType;
	/**
	 * Wall-clock milliseconds of the last registration; 0 means none yet, which is how
	 * handleSegments recognises its first call.
	 */
	public long lastUpdateTime = 0;
	/**
	 * Cached by getPendingIntent and built only on its first call.
	 */
	public Intent intent;

	public ActivityDetectionTrigger(Context context,
									IntentContext eventTracker,
									PermissionManager permissionChecker,
									HmsTaskDispatcher taskReceiver,
									Clock clock,
									EventManager store,
									SettingsStore configuration) {
		this.context = context;
		this.eventTracker = eventTracker;
		activityClient = ActivityIdentification.getService(context);
		this.permissionChecker = permissionChecker;
		this.taskExecutor = taskReceiver;
		this.clock = clock;
		this.store = store;
		this.configuration = configuration;
	}

	@Override
	public Collection<String> getActions() {
		// This action routes the broadcasts back to handleIntent, so it must match the action set
		// on the intent in getPendingIntent.
		return Collections.singleton("INTENT_ACTIVITY_DETECTION");
	}

	public final void registerTransitions(final Set<ActivityType> types, final IntentCallback callback, final Option<Trigger> currentTrigger) {
		// Without permission this only logs and returns, before the callback is acquired, so
		// nothing is left to release.
		if (!((PermissionChecker) permissionChecker).hasActivityRecognitionPermission()) {
			SdkLog.logForTrigger(context, currentTrigger, LABEL, "Cannot register for activity detection: no permission granted");
			return;
		}

		List<ActivityConversionInfo> list = new ArrayList<>();
		for (ActivityType type : types) {
			SdkLog.logForTrigger(context, currentTrigger, LABEL, "Adding activity detection: %s", type.label);
			// Each type gets two entries, conversion 0 and 1. handleIntent maps these to ENTER
			// and EXIT, so both sides must stay in step.
			ActivityConversionInfo info = new ActivityConversionInfo.Builder().setActivityType(type.id).setConversionType(ActivityConversionInfo.ENTER_ACTIVITY_CONVERSION).build();
			list.add(info);
			info = new ActivityConversionInfo.Builder().setActivityType(type.id).setConversionType(ActivityConversionInfo.EXIT_ACTIVITY_CONVERSION).build();
			list.add(info);
		}

		// An empty type set sends no request, and the callback and context are never acquired.
		if (!list.isEmpty()) {
			ActivityConversionRequest request = new ActivityConversionRequest(list);
			// Both holds stay open until the completion listener below releases them, whether the
			// task succeeds or fails.
			callback.acquire(LABEL);
			((PlotContextRegistry) eventTracker).retainContext(currentTrigger);

			Task<Void> task = activityClient.createActivityConversionUpdates(
					request,
					getPendingIntent());
			taskExecutor.runOnTaskComplete(task, completedTask -> {
				if (completedTask.isSuccessful()) {
					SdkLog.logForTrigger(context, currentTrigger, LABEL, "Successfully registered for transition updates");
				} else {
					// A failed task may carry no exception, so "Unknown" is logged as the reason
					// instead.
					String reason = completedTask.getException() != null ? completedTask.getException().getMessage() : "Unknown";
					SdkLog.logForTrigger(context, currentTrigger, LABEL, "Failed registering for transition updates with reason: %s", reason);
				}

				callback.release(LABEL);
				((PlotContextRegistry) eventTracker).releaseContext(currentTrigger);
			});
		}
	}

	@Override
	public void handleIntent(Intent intent, IntentCallback callback) {
		Option<ActivityConversionData> dataOption;
		// Only the first conversion entry of a response is used; any further entries in the same
		// broadcast are ignored.
		if (ActivityConversionResponse.containDataFromIntent(intent)) {
			ActivityConversionResponse response = ActivityConversionResponse.getDataFromIntent(intent);

			if (response == null || response.getActivityConversionDatas().isEmpty()) {
				dataOption = None.getInstance();
			} else {
				if (response.getActivityConversionDatas().isEmpty()) {
					dataOption = None.getInstance();
				} else {
					dataOption = new Some<>(response.getActivityConversionDatas().get(0));
				}
			}
		} else {
			dataOption = None.getInstance();
		}

		if (dataOption.isDefined()) {
			ActivityType type = ActivityType.fromCode(dataOption.get().getActivityType());
			GeofenceTransition transition;
			// Any conversion type other than 0 or 1 becomes EMPTY, which still passes the filter
			// below because it is not ENTER.
			switch (dataOption.get().getConversionType()) {
				case 0:
					transition = GeofenceTransition.ENTER;
					break;
				case 1:
					transition = GeofenceTransition.EXIT;
					break;
				default:
					transition = GeofenceTransition.EMPTY;
					break;
			}

			// Every non-ENTER transition passes, but an ENTER passes only when its type differs
			// from currentType. For example, a second ENTER for type A while currentType is A is
			// dropped, while an EXIT for A always goes through.
			if (!transition.equals(GeofenceTransition.ENTER) || !type.equals(currentType)) {
				// The context key joins the transition name and the type label with a hyphen.
				String key = transition.name + "-" + type.label;

				Option<Trigger> sessiontrigger = ((PlotContextRegistry) eventTracker).createContext(TriggerSource.TRIGGER_TRANSITION, key, ActivityDetectionTrigger.class);

				// The state is saved before the listener is notified, so the listener sees the
				// stored transition.
				storeActivityState(configuration, type, transition);

				if (transition.equals(GeofenceTransition.ENTER)) {
					// currentType is assigned before the report, so both type arguments passed to
					// reportActivityChange hold the same value.
					currentType = type;
					reportActivityChange(store, new Date(), sessiontrigger, type, currentType);
				}

				// The field is read once into a local, so the null check and the call act on the
				// same listener even if handleTrigger replaces it meanwhile.
				ActivityListener listener = this.listener;
				if (null != listener) {
					((GeofenceMatchService) listener).onTransition(callback, sessiontrigger);
				}
			}
		}
	}

	public final PendingIntent getPendingIntent() {
		if (null == intent) {
			// The intent is built once and reused. With request code 0 and FLAG_UPDATE_CURRENT
			// every call yields a matching PendingIntent, so later registrations and deletions
			// target the same one. It stays mutable, so that the library can add the conversion
			// extras that handleIntent reads.
			intent = new Intent(context, PlotBroadcastHandler.class);
			intent.setAction("INTENT_ACTIVITY_DETECTION");
		}

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public synchronized void handleSegments(MatchResult segments, final IntentCallback callback, final Option<Trigger> currentTrigger) {
		final Set<ActivityType> types = extractActivities(segments);
		long currentTime;


		// First call: nothing is registered yet, so there is nothing to delete before registering.
		if (0 == lastUpdateTime) {
			// activity detection was not registered yet.

			registerTransitions(types, callback, currentTrigger);
			activeTypes = types;
			// Timestamps here come from new Date(), not from the injected clock.
			currentTime = new Date().getTime();
			lastUpdateTime = currentTime;
		} else {
			// re-register when the registration is older than an hour or the activities changed
			long pastTime = lastUpdateTime;
			currentTime = new Date().getTime();
			// Strictly greater than one hour. With lastUpdateTime 1,000,000 and now 4,600,001, the
			// sum 4,600,000 is less than now, so the registration is renewed. At exactly 4,600,000
			// it is not.
			boolean updateAgeDueOld = pastTime + MIN_UPDATE_INTERVAL < currentTime;
			// Set equality through containsAll in both directions. A change from {A} to {A, B}, or
			// from {A, B} to {A}, counts as changed.
			boolean changed = !(activeTypes.containsAll(types) && types.containsAll(activeTypes));

			if (updateAgeDueOld || changed) {
				// State is recorded before the asynchronous delete and register run, so a call
				// arriving meanwhile compares against the new types.
				activeTypes = types;
				lastUpdateTime = new Date().getTime();

				callback.acquire(LABEL);
				// The lambda acts as the ScanResult. handleScanResults calls its done() only after
				// the delete task completes, so the new registration always follows removal of the
				// old one. The surrounding acquire and release only span this call, since the
				// inner tasks take their own holds.
				handleScanResults(() -> registerTransitions(types, callback, currentTrigger), callback, currentTrigger);
				callback.release(LABEL);
			}
		}
	}

	@Override
	public void handleScanResults(ScanResult results, final IntentCallback callback, final Option<Trigger> trigger) {
		// Without permission it returns before calling results.done(), so in the re-registration
		// path registerTransitions is never reached.
		if (!((PermissionChecker) this.permissionChecker).hasActivityRecognitionPermission()) {
			return;
		}

		// Deletion uses the same cached PendingIntent as registration, which is how it targets the
		// earlier request.
		Task<Void> task = activityClient.deleteActivityConversionUpdates(getPendingIntent());
		callback.acquire(LABEL);
		((PlotContextRegistry) eventTracker).retainContext(trigger);
		taskExecutor.runOnTaskComplete(task, completedTask -> {
			if (!completedTask.isSuccessful()) {
				String reason = completedTask.getException() != null ? completedTask.getException().getMessage() : "Unknown";
				SdkLog.logForTrigger(context, trigger, LABEL, "Failed unregistering for transition updates with reason: %s", reason);
			}
			// done() runs whether or not the delete succeeded, and it runs before the holds are
			// released.
			results.done();
			callback.release(LABEL);
			((PlotContextRegistry) eventTracker).releaseContext(trigger);
		});
	}

	@Override
	public void handleTrigger(ActivityListener listener) {
		// Replaces any earlier listener; only one listener receives transitions.
		this.listener = listener;
	}
}
