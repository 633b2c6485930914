/*
 * Monitors iBeacons in the background through the HMS Nearby message engine and turns its
 * broadcasts into found and lost beacon conditions. startMonitoring first ungets any registration
 * tied to the handler's PendingIntent, and only if that succeeds does it get again with a picker
 * for the requested UUIDs. The broadcast comes back through handleIntent. There the engine decodes
 * it into onFound and onLost calls that fill the shared foundBeacons and lostBeacons sets. The
 * first intent of a window stores its IntentCallback and enqueues one delayed
 * BeaconCallbackOperation, which reports and clears the sets and resets callback to null.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.Nearby;
import com.huawei.hms.nearby.message.BeaconId;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.Policy;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.BeaconListener;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class HmsBeaconHandler implements BeaconHandler, IntentHandler {
    /**
     * This is non-null only while a BeaconCallbackOperation is queued. handleIntent reads it to
     * decide whether to schedule a report.
     */
    public IntentCallback callback = null;
    public final Dispatcher dispatcher;
    public final PermissionManager permissions;
    /**
     * Passed unchanged to dispatcher.enqueueDelayed. It sets how long found and lost beacons
     * accumulate before they are reported.
     */
    public final int delay;
    public final IntentContext intentContext;
    /**
     * Created lazily by getEngineHolder. Every use casts it back to MessageEngineHolder.
     */
    public EngineHolder engineHolder;

    public BeaconListener listener;

    public Context context;

    /**
     * Filled by messageHandler.onFound and cleared by BeaconCallbackOperation after each report.
     */
    public Set<Condition> foundBeacons = new HashSet<>();

    /**
     * Filled by onLost. Before reporting, any entries also present in foundBeacons are removed.
     */
    public Set<Condition> lostBeacons = new HashSet<>();
    public final HmsTaskDispatcher taskDispatcher;

    public HmsBeaconHandler(Context context,
                            HmsTaskDispatcher taskDispatcher,
                            Dispatcher dispatcher,
                            PermissionManager permissions,
                            int dwellTime,
                            IntentContext intentContext) {

        this.context = context;
        this.taskDispatcher = taskDispatcher;
        this.dispatcher = dispatcher;
        this.permissions = permissions;
        this.delay = dwellTime;
        this.intentContext = intentContext;
    }

    /**
     * Builds the message engine on first use. Every later call returns the same holder, so
     * register, unregister and intent decoding all go through one engine.
     */
    public final EngineHolder getEngineHolder() {
        if (engineHolder == null) {
            engineHolder = new MessageEngineHolder();
        }
        return engineHolder;
    }

    public class MessageEngineHolder implements EngineHolder {
        public MessageEngine engine;

        public MessageEngineHolder() {
            MessageOption option = new MessageOption.Builder().build();
            engine = Nearby.getMessageEngine(context, option);
        }
    }

    public interface EngineHolder {}

    /**
     * This is built from the same action, class and request code 0 on every call. get, unget and
     * stop therefore all refer to the same PendingIntent registration. FLAG_UPDATE_CURRENT reuses
     * that identity, and FLAG_MUTABLE lets the sender fill in the broadcast's extras.
     */
    public final PendingIntent getPendingIntent() {
        Intent intent = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, context, PlotBroadcastHandler.class);
        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * The engine calls this synchronously from handleIntent for each message it decodes from a
     * broadcast.
     */
    public final MessageHandler messageHandler = new MessageHandler() {
        @Override
        public void onFound(Message message) {
            foundBeacons.add(toCondition(message));
        }

        @Override
        public void onLost(Message message) {
            lostBeacons.add(toCondition(message));
        }

        // Major and minor are masked to their unsigned 16-bit value, so a getter that returns -1
        // yields 65535. The distance is always 0 here.
        private Condition toCondition(Message message) {
            BeaconId beaconId = BeaconId.parse(message);
            double distance = 0;

            return new Condition(beaconId.getIBeaconUuid(),
                    beaconId.getMajor() & 0xFFFF,
                    beaconId.getMinor() & 0xFFFF,
                    distance);
        }
    };

    /**
     * Set when a deregister/register cycle starts. It is cleared once registration finishes, or
     * when deregistration fails. While set, further startMonitoring calls return at once.
     */
    public boolean inProgress = false;

    /**
     * Does nothing if permission is missing. Each UUID is added to the picker with null major and
     * minor, so those fields are not filtered.
     */
    @Override
    public void startMonitoring(Collection<UUID> uuids, final IntentCallback callback, final Option<Trigger> context) {
        if (!permissions.isGranted()) {
            return;
        }

        MessagePicker.Builder pickerBuilder = new MessagePicker.Builder();
        for (UUID uuid : uuids) {
            pickerBuilder.includeIBeaconIds(uuid, null, null);
        }
        final GetOption getOption = new GetOption.Builder().setPolicy(Policy.DEFAULT)
                .setPicker(pickerBuilder.build()).build();
        final PendingIntent pendingIntent = getPendingIntent();
        // This check comes before callback.begin, so a skipped call leaves no span open and no
        // context retained.
        if (inProgress) {
            return;
        }
        inProgress = true;
        final Callback onRegistered = new Callback() {

            @Override
            public void onResult(Object arg) {
                Task<Void> task = (Task<Void>) arg;
                // Cleared before logging, so a new startMonitoring call is accepted even if
                // logging throws.
                inProgress = false;
                try  {
                    if (task.isSuccessful()) {
                        SdkLog.log(HmsBeaconHandler.this.context, context, "HmsBeaconMonitoring", "Monitoring for beacons: " + ExceptionMessages.describe(uuids) + " started");
                    } else {
                        // Failed to register beacon for background monitoring
                        SdkLog.log(HmsBeaconHandler.this.context, context, "HmsBeaconMonitoring", "Failed to register beacons: %s",
                                ExceptionMessages.describe(task.getException()));

                    }
                } finally {
                    // This closes the span that was opened before the unget, whether registration
                    // succeeded or not.
                    callback.end("HmsBeaconMonitoring_registerBackgroundMonitoring");
                }
            }
        };
        final Callback onDeregistered = new Callback() {
            @Override
            public void onResult(Object arg) {
                final Task<Void> task = (Task<Void>) arg;
                if (task.isSuccessful()) {
                    // Now register for background monitoring for this set of beacons
                    final Task<Void> backgroundTask = ((MessageEngineHolder) getEngineHolder()).engine.get(getPendingIntent(), getOption);

                    // On this path the span stays open until onRegistered ends it.
                    taskDispatcher.runOnTaskComplete(backgroundTask, onRegistered);
                } else {
                    // Failed to deregister from background monitoring
                    try {
                        inProgress = false;
                        SdkLog.log(HmsBeaconHandler.this.context, context, "HmsBeaconMonitoring", "Failed to deregister beacons: %s",
                                ExceptionMessages.describe(task.getException()));

                    } finally {
                        // This ends the span here because onRegistered will not run on the failure
                        // path.
                        callback.end("HmsBeaconMonitoring_registerBackgroundMonitoring");
                    }
                }
                // Runs on both branches. On success it runs right after the register task is
                // handed off, before that task completes.
                intentContext.releaseContext(context);
            }
        };

        // Ungetting first clears any earlier registration for this PendingIntent, so the new get
        // replaces the old UUID set instead of adding to it.
        final Task<Void> task = ((MessageEngineHolder) getEngineHolder()).engine.unget(pendingIntent);

        callback.begin("HmsBeaconMonitoring_registerBackgroundMonitoring");

        // The trigger context is held until the unget result arrives. onDeregistered then releases
        // it.
        this.intentContext.retainContext(context);
        taskDispatcher.runOnTaskComplete(task, onDeregistered);
    }

    @Override
    public void setListener(BeaconListener listener) {
        this.listener = listener;
    }

    /**
     * Ungets the shared PendingIntent and closes its own span when the task finishes. A failure is
     * only logged.
     */
    @Override
    public void stop(final IntentCallback callback) {
        if (!permissions.isGranted()) {
            return;
        }

        final Task<Void> task = ((MessageEngineHolder) getEngineHolder()).engine.unget(getPendingIntent());
        callback.begin("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
        taskDispatcher.runOnTaskComplete(task, new Callback() {
            @Override
            public void onResult(Object arg) {
                Task<Void> task = (Task<Void>) arg;
                callback.end("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
                if (!task.isSuccessful()) {
                    SdkLog.log(HmsBeaconHandler.this.context, "HmsBeaconMonitoring", "Failed to unregister for background monitoring: %s",
                            ExceptionMessages.describe(task.getException()));
                }
            }
        });
    }

    @Override
    public Collection<String> getActions() {
        // This is the same action that getPendingIntent puts on the broadcast, so the dispatcher
        // routes the engine's intents back to handleIntent.
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
        /*
         * Triggers are collected and reported by a single delayed operation; while one is
         * scheduled, further intents only add to the collected beacons.
         */
        if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            ((MessageEngineHolder) getEngineHolder()).engine.handleIntent(intent, messageHandler);

            // For example, if three broadcasts arrive within the delay, only the first stores its
            // callback and enqueues an operation. The other two only add beacons, and their
            // callbacks are never begun or ended here.
            if (this.callback == null) {
                this.callback = callback;
                callback.begin("HmsBeaconMonitoring_trigger");
                dispatcher.enqueueDelayed(new BeaconCallbackOperation(this), delay);
            }
        }
    }
}
