/*
 * Runs one data-update cycle. updateIfDue limits how often a cycle starts. sendEvents sends the
 * first batch of stored events, either alone or with the device location to load fresh data. The
 * inner EventSender then receives each outcome and keeps sending batches until its pending set is
 * empty. Results are applied on the dispatcher queue: beacon UUIDs, notification interval,
 * store-events flag and last location are written, sent events are deleted, and after a failed
 * load the minimum update interval grows. A sticky notification may be shown for the cycle and is
 * hidden when it ends or throws, while lastUpdateMillis under lock, shared with UpdateCallback,
 * marks a run in progress.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.api.DataClient;
import com.calravik.retail.android.internal.api.DeviceSettings;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.buffers.Table;
import com.calravik.retail.android.internal.http.EventUploader;
import com.calravik.retail.android.internal.common.Checks;
import com.calravik.retail.android.internal.common.Guard;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.model.StoredGeohash;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;
import com.calravik.retail.android.internal.schema.Geohash;
import com.calravik.retail.android.internal.storage.DataUpdateParser;
import com.calravik.retail.android.internal.storage.GeohashLoader;
import com.calravik.retail.android.internal.storage.PreferenceSettings;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.NetworkMonitorHolder;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class DataUpdater implements PageResultCallbacks
{
	/**
	 * Minimum gap, in elapsed-realtime milliseconds, between the starts of two runs while the
	 * earlier one has not reported back; see updateIfDue.
	 */
	public final long throttleMillis;
	public final int retryLimit;
	public final boolean syncEnabled;
	/**
	 * Bounds for the back-off value that onSendFailed writes, in the same unit as the stored
	 * PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL; maxUpdateInterval is also the floor of
	 * getSuspendInterval.
	 */
	public final int minUpdateInterval;
	public final int maxUpdateInterval;
	public final float minDistance;
	/**
	 * Upper limit on events taken from the pending set per send; takeEventsToSend and takeEvents
	 * never return more than this.
	 */
	public final int batchSize;

	public final MatchRunCallbacks notificationManager;
	public final Context context;
	public final Dispatcher taskDispatcher;
	public final EventManager eventLogger;
	public final DataClient eventStore;
	public final Settings settings;
	public final DataUpdateParser beaconParser;
	public final GeohashLoader geofences;
	public final BatteryInfo batteryInfo;
	public final MatchRunState preferences;
	public final Guard guard;
	public final DeviceSettings deviceSettings;
	public final GeofenceStore metrics;
	public final Clock clock;

	/**
	 * Guards the read-then-write of lastUpdateMillis in updateIfDue and its reset in
	 * UpdateCallback, so two callers cannot both claim the same run.
	 */
	public final Object lock = new Object();
	/**
	 * -1 means no run is claimed; otherwise it holds the SystemClock.elapsedRealtime value at
	 * which the current run was claimed.
	 */
	public volatile long lastUpdateMillis = -1;

	public DataUpdater(
		Dispatcher taskDispatcher,
		EventManager eventLogger,
		DataClient eventStore,
		Clock clock,
		Settings settings,
		DataUpdateParser beaconParser,
		GeohashLoader geofences,
		MatchRunCallbacks matchRunCallbacks,
		Guard guard,
		boolean syncEnabled,
		int minUpdateInterval,
		int maxUpdateInterval,
		int retryLimit,
		float minDistance,
		int batchSize,
		int throttleSeconds,
		Context context,
		BatteryInfo batteryInfo,
		DeviceSettings deviceSettings,
		GeofenceStore metrics,
		MatchRunState preferences)
	{
		this.batteryInfo = batteryInfo;
		this.deviceSettings = deviceSettings;
		this.metrics = metrics;

		// Only the collaborators checked below are null-checked; batteryInfo, deviceSettings,
		// metrics and preferences are stored as given.
		Checks.checkNotNull(taskDispatcher);
		Checks.checkNotNull(eventLogger);
		Checks.checkNotNull(eventStore);
		Checks.checkNotNull(clock);
		Checks.checkNotNull(settings);
		Checks.checkNotNull(beaconParser);
		Checks.checkNotNull(geofences);
		Checks.checkNotNull(matchRunCallbacks);
		Checks.checkNotNull(context);
		Checks.checkNotNull(guard);

		this.taskDispatcher = taskDispatcher;
		this.eventLogger = eventLogger;
		this.eventStore = eventStore;
		this.clock = clock;
		this.settings = settings;
		this.guard = guard;
		this.preferences = preferences;
		this.notificationManager = matchRunCallbacks;

		this.syncEnabled = syncEnabled;
		this.minUpdateInterval  = minUpdateInterval;
		this.maxUpdateInterval = maxUpdateInterval;
		this.retryLimit = retryLimit;
		this.minDistance = minDistance;
		this.batchSize = batchSize;
		// Multiplying by a long keeps large second counts from overflowing int; 30 seconds gives
		// 30000.
		this.throttleMillis = throttleSeconds * 1000L;
		this.context = context;
		this.beaconParser = beaconParser;
		this.geofences = geofences;
	}

	/**
	 * Parses the response through beaconParser, then reports whether any geohash entry has a count
	 * above zero; one Geohash accessor is reused for every index, and a response with no geohashes
	 * gives false.
	 */
	public boolean hasData(DataUpdateResponse response, Option<Trigger> option)
	{
		response.isQuickUpdate();
		this.guard.getClass();
		this.beaconParser.parse(response);
		int geohashCount = response.getGeohashCount();
		Geohash geohash = new Geohash();
		for (int i = 0; i < geohashCount; i++)
		{
			if (response.getGeohash(geohash, i).getCount() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * One update attempt. The implementation must call the given callback when it finishes,
	 * because that call clears the claim set by updateIfDue; otherwise the claim only lapses once
	 * throttleMillis has passed.
	 */
	public interface UpdateTask
	{
		void execute(ResultCallback callback);
	}

	/**
	 * Per-cycle state: the pending events still to send, the caller's callback and the sticky
	 * notification. It is passed to the uploader as listener, so each reply either applies data
	 * and sends the next batch or ends the cycle.
	 */
	public final class EventSender implements DataClient.ErrorListener, DataClient.LoadCallback
	{
		public final Set<Event> events;
		public final ResultCallback callback;
		public final TriggerSource trigger;
		/**
		 * Set by sendEvents when a sticky notification is wanted; null when none is shown or once
		 * hideNotification has completed it.
		 */
		public MatchRunCallbacks.Callback notification;

		public EventSender(Set<Event> events, ResultCallback callback, TriggerSource trigger)
		{
			this.events = events;
			this.callback = callback;
			this.trigger = trigger;
		}

		/**
		 * Completes the notification at most once, since the field is cleared after onComplete and
		 * later calls find null. A RuntimeException is logged, not thrown, so callers still reach
		 * their result callback; if onComplete throws, the field stays set.
		 */
		public final void hideNotification()
		{
			try
			{
				MatchRunCallbacks.Callback current = this.notification;
				if (current != null)
				{
					current.onComplete();
					this.notification = null;
				}
			}
			catch (RuntimeException e)
			{
				Logger.logError(DataUpdater.this.context, "BasicNotificationService", "Failed to hide notification", e);
			}
		}

		public void onData(final Set<Event> events, final LocationUpdate location, final Option<DataUpdateResponse> data, final Option<String> publicKey, final Option<Trigger> trigger)
		{
			// Taken before the work is queued, so save_time_ms below includes the wait on the
			// dispatcher queue.
			final long startMillis = System.currentTimeMillis();

			// With no response (no public key) nothing is applied: a log line is written, the
			// notification is hidden and the cycle ends as a failed load does, so that the match
			// run waiting on it finishes.
			if (data.isEmpty())
			{
				Logger.log(DataUpdater.this.context, trigger, "BasicNotificationService", "Received empty data update response");
				EventSender.this.hideNotification();
				EventSender.this.callback.onResult(false, trigger);
			}
			else
			{
				final DataUpdateResponse response = data.get();

				// The time of a full or quick update is saved in the state preferences before the
				// queued work runs, even if that work later fails.
				if (response.isFullUpdate())
				{
					DataUpdater.this.clock.getClass();
					Date date = new Date();
					PreferenceSettings stateSettings = (PreferenceSettings) DataUpdater.this.preferences.preferences;
					stateSettings.putString("PLOT_LAST_FULL_DATA_UPDATE", stateSettings.dateFormat.format(date));
				}
				else if (response.isQuickUpdate())
				{
					DataUpdater.this.clock.getClass();
					Date date = new Date();
					PreferenceSettings stateSettings = (PreferenceSettings) DataUpdater.this.preferences.preferences;
					stateSettings.putString("PLOT_LAST_QUICK_DATA_UPDATE", stateSettings.dateFormat.format(date));
				}

				((DatabaseThreadRunner) DataUpdater.this.taskDispatcher).enqueue(new DatabaseOperation()
				{
					@Override
					public void execute()
					{
						try
						{
							Logger.log(DataUpdater.this.context, trigger, "BasicNotificationService", "Received %d geohashes.", response.getGeohashCount());
							// The batch just sent is deleted whether or not the response is
							// applied below.
							DataUpdater.this.eventLogger.deleteEvents(events);

							Option<String> currentKey = ((PreferenceSettings) DataUpdater.this.settings).getString("PLOT_PUBLIC_KEY");
							// The response is applied only while the public key used for the
							// request still matches the stored one. With a changed or removed key,
							// the settings stay untouched but sending continues.
							if (publicKey.equals(currentKey))
							{
								Set<String> uuids = DataUpdater.this.beaconParser.parse(response).uuids;

								// A full update replaces the stored beacon UUIDs, even with an
								// empty set; a quick update only adds to them, and an empty quick
								// set changes nothing.
								if (response.isFullUpdate())
								{
									Logger.log(DataUpdater.this.context, trigger, "BasicNotificationService", "Received %d beacon UUIDs: %s", uuids.size(), uuids);
									((PreferenceSettings) DataUpdater.this.settings).setBeaconUuids(uuids);
								}
								else if (!uuids.isEmpty())
								{
									Logger.log(DataUpdater.this.context, trigger, "BasicNotificationService", "Received %d beacon UUIDs in quick data update. Adding them to the already existing list of beacons", uuids.size());
									PreferenceSettings beaconSettings = (PreferenceSettings) DataUpdater.this.settings;
									Set<String> existingUuids = beaconSettings.getBeaconUuids();
									if (existingUuids.isEmpty())
									{
										beaconSettings.setBeaconUuids(uuids);
									}
									else
									{
										// The new UUIDs are merged into the set read from
										// settings, and the whole set is written back.
										existingUuids.addAll(uuids);

										beaconSettings.setBeaconUuids(existingUuids);
									}
								}

								// -1 marks an absent interval, which clears the stored value by
								// writing None.
								if (response.getNotificationInterval() != -1)
								{
									int notificationInterval = response.getNotificationInterval();
									Settings store = DataUpdater.this.settings;
									Option<Integer> interval = new Some<>(response.getNotificationInterval());
									((PreferenceSettings) store).putNotificationInterval(interval);
								}
								else
								{
									Settings store = DataUpdater.this.settings;
									None<Integer> interval = None.getInstance();
									((PreferenceSettings) store).putNotificationInterval(interval);
								}

								Settings store = DataUpdater.this.settings;
								// The flag at table offset 16 defaults to true when the field is absent
								Table table = response;
								// A present byte of 0 gives false and any other byte gives true;
								// the value is always wrapped in Some, so PLOT_STORE_EVENTS is
								// always written.
								int storeEventsOffset = table.offset(16);
								Option<Boolean> storeEvents = new Some<>(storeEventsOffset != 0 && table.buffer.get(storeEventsOffset + table.position) == 0 ? false : true);
								PreferenceSettings storeSettings = (PreferenceSettings) store;
								storeSettings.getClass();
								if (storeEvents.isEmpty())
								{
									storeSettings.remove("PLOT_STORE_EVENTS");
								}
								else
								{
									storeSettings.putString("PLOT_STORE_EVENTS", storeEvents.get().booleanValue() ? "true" : "false");
								}

								((PreferenceSettings) DataUpdater.this.settings).remove("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");

								// After a successful load, the back-off interval written by
								// onSendFailed has just been removed, and the location this load
								// was made for is stored.
								PreferenceSettings locationSettings = (PreferenceSettings) DataUpdater.this.settings;
								locationSettings.getClass();
								locationSettings.putDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", location.latitude);
								locationSettings.putDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", location.longitude);
							}

							GeofenceStore metricsStore = DataUpdater.this.metrics;
							long saveTime = System.currentTimeMillis() - startMillis;
							metricsStore.getClass();
							try
							{
								// Metric errors are swallowed, so a timing failure cannot stop the
								// next batch from being sent.
								if (metricsStore.enabled)
								{
									metricsStore.trace.putMetric("save_time_ms", saveTime);
								}
							}
							catch (Exception e)
							{
							}
							// Continues the loop: the next batch is sent with this sender as
							// listener, or, when nothing is left, the notification is hidden and
							// the cycle reports true.
							EventSender.sendPending(EventSender.this, trigger);
							DataUpdater.this.metrics.flush();
						}
						catch (Throwable e)
						{
							// Any failure in the queued work still hides the notification before
							// the error propagates to the dispatcher.
							EventSender.this.hideNotification();
							throw e;
						}
					}
				});
			}
		}

		/**
		 * Handles a failed send-and-load: it widens the minimum update interval, records an error
		 * event and ends the cycle with false, and any remaining pending events are not sent.
		 */
		public void onSendFailed(final Set<Event> events, final Exception exception, final Option<Trigger> trigger)
		{
			Logger.logError(DataUpdater.this.context, "BasicNotificationService", "Failed to send events and load notifications", exception);

			((DatabaseThreadRunner) DataUpdater.this.taskDispatcher).enqueue(new DatabaseOperation()
			{
				@Override
				public void execute()
				{
					try
					{
						Option<Integer> interval = ((PreferenceSettings) DataUpdater.this.settings).getInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
						Integer current = interval.getOrElse(0);
						// The back-off grows by 60 per failure and is clamped between
						// minUpdateInterval and maxUpdateInterval. With bounds 300 and 3600, an
						// unset value gives 60, raised to 300, and 3580 gives 3640, lowered to
						// 3600. If minUpdateInterval exceeds maxUpdateInterval, the outer max lets
						// the minimum win.
						int newMinimumUpdateInterval = current + 60;
						// Make sure we have a minimum update interval of minUpdateInterval
						int clampedNewMinimumUpdateInterval = Math.max(DataUpdater.this.minUpdateInterval, Math.min(newMinimumUpdateInterval, DataUpdater.this.maxUpdateInterval));
						((PreferenceSettings) DataUpdater.this.settings).putInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", clampedNewMinimumUpdateInterval);

						HashMap<String, String> data = new HashMap<>(1);
						String message = exception.getMessage();
						// A null exception message is stored as an empty string, so the map holds
						// no null values.
						data.put("message", message == null ? "" : message);
						data.put("exception", "");
						data.put("level", "INFO");
						data.put("domain", "dataupdate");
						DataUpdater.this.clock.getClass();
						DataUpdater.this.eventLogger.recordEvent("error", new Date(), data);
						EventSender.this.hideNotification();
						EventSender.this.callback.onResult(false, trigger);
						DataUpdater.this.metrics.flush();
					}
					catch (Throwable e)
					{
						EventSender.this.hideNotification();
						throw e;
					}
				}
			});
		}

		/**
		 * A plain send succeeded: the batch is deleted and the next one sent, on the worker thread.
		 */
		public void onSuccess(Set<Event> events, Option<Trigger> trigger)
		{
			((DatabaseThreadRunner) DataUpdater.this.taskDispatcher).enqueue(new SuccessTask(this, events, trigger));
		}

		/**
		 * A plain send failed; FailureTask logs it and ends the cycle on the dispatcher queue.
		 */
		public void onFailure(Set<Event> events, Exception exception, Option<Trigger> trigger)
		{
			((DatabaseThreadRunner) DataUpdater.this.taskDispatcher).enqueue(new FailureTask(this, exception, trigger));
		}

		/**
		 * Sends the next batch of up to batchSize pending events, without the notification_sent
		 * priority used for the first batch. Key and advertiser settings are read afresh for each
		 * send, and the sender is passed as listener so its callbacks continue the loop. With
		 * nothing pending, it hides the notification and reports true.
		 */
		public static void sendPending(EventSender sender, Option trigger)
		{
			if (!sender.events.isEmpty())
			{
				Set<Event> events = sender.takeEvents(0);
				PreferenceSettings preferenceSettings = (PreferenceSettings) sender.outer().settings;
				Option<String> key = preferenceSettings.getString("PLOT_PUBLIC_KEY");
				Option<String> advertiserId = preferenceSettings.getString("PLOT_ADVERTISER_ID");
				Option<Boolean> advertiserOptOut = preferenceSettings.getBoolean("PLOT_ADVERTISER_OPT_OUT");
				Map<String, String> persistedValues = preferenceSettings.getAll();
				((EventUploader) sender.outer().eventStore).sendEvents(events, advertiserId, advertiserOptOut, persistedValues, sender, key, trigger);
			}
			else
			{
				sender.hideNotification();
				sender.callback.onResult(true, trigger);
			}
		}

		/**
		 * Builds the first batch: notification_sent events go first, then other events fill the
		 * rest. With batchSize 10 and 3 such events among 25, it takes those 3, then takeEvents(3)
		 * adds 7 more in iteration order, leaving 15 pending. Taken events are removed from the
		 * pending set, which therefore must be mutable.
		 */
		public final Set<Event> takeEventsToSend()
		{
			Set<Event> result = new HashSet<>(DataUpdater.this.batchSize);
			Iterator<Event> iterator = this.events.iterator();

			int added = 0;
			while (added < DataUpdater.this.batchSize && iterator.hasNext())
			{
				Event event = iterator.next();
				if ("notification_sent".equals(event.getType()))
				{
					result.add(event);
					iterator.remove();
					added++;
				}
			}

			if (added < DataUpdater.this.batchSize)
			{
				result.addAll(this.takeEvents(added));
			}
			return result;
		}

		/**
		 * offset counts slots already used, so at most batchSize minus offset events are taken; an
		 * offset of batchSize or more returns an empty set.
		 */
		public final Set<Event> takeEvents(int offset)
		{
			Set<Event> result = new HashSet<>(DataUpdater.this.batchSize);
			Iterator<Event> iterator = this.events.iterator();

			int added = offset;
			while (added < DataUpdater.this.batchSize && iterator.hasNext())
			{
				Event event = iterator.next();
				result.add(event);
				iterator.remove();
				added++;
			}

			return result;
		}

		/**
		 * Lets the static helpers and the task classes reach the enclosing updater.
		 */
		DataUpdater outer()
		{
			return DataUpdater.this;
		}
	}

	/**
	 * Starts a cycle: builds the sender, may attach a sticky notification, then sends the first
	 * batch. A null location sends the events alone; otherwise they go together with location,
	 * battery and network state to load fresh data. accuracy must be non-null whenever location is
	 * given, since it is unboxed.
	 */
	public static void sendEvents(
		DataUpdater updater,
		Set<Event> events,
		LocationUpdate location,
		Float accuracy,
		Option<Long> requestUuid,
		TriggerSource triggerType,
		ResultCallback callback,
		Option<Trigger> trigger)
	{
		updater.guard.getClass();
		EventSender sender = updater.new EventSender(events, callback, triggerType);
		PreferenceSettings preferenceSettings = (PreferenceSettings) updater.settings;
		Option<String> publicKey = preferenceSettings.getString("PLOT_PUBLIC_KEY");
		Option<String> advertiserId = preferenceSettings.getString("PLOT_ADVERTISER_ID");
		Option<Boolean> advertiserOptOut = preferenceSettings.getBoolean("PLOT_ADVERTISER_OPT_OUT");
		Map<String, String> persistedValues = preferenceSettings.getAll();
		Option<String> stickyNotification = preferenceSettings.getString("PLOT_SHOW_STICKY_NOTIFICATION");
		Option<String> message = preferenceSettings.getString("PLOT_STICKY_NOTIFICATION_TEXT");
		// A notification is arranged only when the sticky setting is unset or equals the
		// waiting-for-network value; otherwise sender.notification stays null.
		if (stickyNotification.isEmpty() || stickyNotification.get().equalsIgnoreCase(StickyNotificationValue.WAITING_FOR_NETWORK.getValue()))
		{
			MatchRunCallbacks callbacks = updater.notificationManager;
			String text = message.getOrElse("");
			BackgroundController manager = (BackgroundController) callbacks;
			MatchRunCallbacks.Callback notificationCallback;
			// An EmptyCallback is used when a foreground start is not possible, when activities
			// are active, or when either the app target or the device is on SDK 31 or later. Only
			// the remaining case starts and binds BackgroundProcessingService and uses its
			// StickyConnection as the notification.
			if (!manager.canStartForeground())
			{
				notificationCallback = new EmptyCallback(manager);
			}
			else if (manager.context.getApplicationInfo().targetSdkVersion < 31 && Build.VERSION.SDK_INT < 31)
			{
				if (manager.logger.hasActiveActivities())
				{
					notificationCallback = new EmptyCallback(manager);
				}
				else
				{
					// Bind the background service so it can show the sticky notification
					Intent intent = new Intent(null, null, manager.context, BackgroundProcessingService.class);
					manager.startBackgroundService(intent);
					// The connection is added to listeners before binding, and the text and
					// optional small icon are handed to the service connection.
					BackgroundController.StickyConnection boundNotification = manager.new StickyConnection();
					manager.listeners.add(boundNotification);
					Option<Integer> smallIcon = ((PreferenceSettings) manager.repository).getInt("PLOT_SMALL_ICON");
					StickyServiceConnection connection = new StickyServiceConnection(manager, boundNotification, text, smallIcon);
					manager.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
					notificationCallback = boundNotification;
				}
			}
			else
			{
				notificationCallback = new EmptyCallback(manager);
			}
			sender.notification = notificationCallback;
		}

		try
		{
			Set<Event> eventsToSend = sender.takeEventsToSend();

			if (location == null)
			{
				Logger.log(updater.context, trigger, "BasicNotificationService", "Sending events. Triggered by %s", triggerType.name);
				((EventUploader) updater.eventStore).sendEvents(eventsToSend, advertiserId, advertiserOptOut, persistedValues, sender, publicKey, trigger);
			}
			else
			{
				Collection<StoredGeohash> geofences = updater.geofences.getGeohashes();
				Logger.log(updater.context, trigger, "BasicNotificationService", "Syncing cache. Triggered by %s", triggerType.name);
				DataClient eventStore = updater.eventStore;
				float accuracyValue = accuracy;
				boolean syncEnabled = updater.syncEnabled;
				BatteryInfo batteryInfo = updater.batteryInfo;
				batteryInfo.getClass();
				IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
				// Passing a null receiver returns the current sticky battery intent without
				// registering anything.
				Intent batteryIntent = batteryInfo.context.registerReceiver(null, filter);
				// The level is scaled to a percentage and truncated; level 45 with scale 100 gives
				// 45.
				int batteryLevel = (int) ((float) (batteryIntent != null ? batteryIntent.getIntExtra("level", -1) : -1)
					/ (batteryIntent != null ? batteryIntent.getIntExtra("scale", -1) : -1) * 100.0F);
				boolean charging = updater.batteryInfo.isCharging();
				// Connectivity is reported only as WIFI or NONE; the metered and roaming flags are
				// sent separately.
				String connectivity = ((NetworkMonitorHolder) updater.deviceSettings).networkMonitor.wifi.booleanValue() ? "WIFI" : "NONE";
				boolean cellularConnected = ((NetworkMonitorHolder) updater.deviceSettings).networkMonitor.metered;
				boolean roamingConnected = ((NetworkMonitorHolder) updater.deviceSettings).networkMonitor.roaming;
				((EventUploader) eventStore).sendEventsAndLoadNotifications(
						eventsToSend,
						location,
						accuracyValue,
						requestUuid,
						advertiserId,
						advertiserOptOut,
						persistedValues,
						sender,
						publicKey,
						syncEnabled,
						triggerType,
						batteryLevel,
						charging,
						connectivity,
						cellularConnected,
						roamingConnected,
						geofences,
						trigger);
			}
		}
		catch (Throwable e)
		{
			// Any error while preparing or starting the send hides the notification before
			// propagating.
			sender.hideNotification();
			throw e;
		}

		// With no public key, the notification is hidden right after the send is issued.
		if (publicKey.isEmpty())
		{
			sender.hideNotification();
		}
	}

	/**
	 * Returns the stored suspend interval, but never less than maxUpdateInterval: with a maximum
	 * of 3600, a stored 7200 gives 7200 and an unset value gives 3600.
	 */
	public static int getSuspendInterval(DataUpdater ctx)
	{
		Option<Integer> interval = ((PreferenceSettings) ctx.settings).getInt("PLOT_SUSPEND_INTERVAL");
		return Math.max(ctx.maxUpdateInterval, interval.getOrElse(0));
	}

	/**
	 * Starts updateTask only when no run is claimed or the last claim is older than
	 * throttleMillis. The check and the claim happen together under lock, and a refused call
	 * reports false at once. With a 30000 ms throttle and a claim at 100000, a call at 120000 is
	 * refused and one at 131000 starts.
	 */
	public final void updateIfDue(
		ResultCallback callback,
		String requestUuid,
		UpdateTask updateTask,
		Option<Trigger> trigger)
	{
		this.clock.getClass();
		// elapsedRealtime is monotonic, so wall-clock changes cannot shift the throttle window.
		long currentTime = SystemClock.elapsedRealtime();
		boolean isDue;
		synchronized (this.lock)
		{
			if (this.lastUpdateMillis == -1 || this.lastUpdateMillis + this.throttleMillis < currentTime)
			{
				isDue = true;
			}
			else
			{
				isDue = false;
			}

			if (isDue)
			{
				this.lastUpdateMillis = currentTime;
			}
		}

		if (isDue)
		{
			// Wrapping the callback clears the claim when the task reports, so a finished run does
			// not block the next one for the rest of the window.
			ResultCallback updateCallback = new UpdateCallback(this, callback);
			updateTask.execute(updateCallback);
		}
		else
		{
			callback.onResult(false, trigger);
		}
	}
}
