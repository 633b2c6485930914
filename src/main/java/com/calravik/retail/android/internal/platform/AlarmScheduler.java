/*
 * Schedules a one-shot wakeup alarm a given number of seconds ahead. It measures from the Clock's
 * elapsed-realtime reading, so the target time is unaffected by wall-clock changes.
 */
package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;

public final class AlarmScheduler {

        public final AlarmManager alarmManager;
        public final Clock clock;

        public AlarmScheduler(AlarmManager alarmManager, Clock clock) {
            this.alarmManager = alarmManager;
            this.clock = clock;
        }

        /**
         * @param secondsFromNow The number of seconds from now.
         */
        public void scheduleAlarm(long secondsFromNow, PendingIntent intent) {
            // Seconds become milliseconds on the elapsed-realtime scale: 90 seconds from a reading
            // of 5000 gives 95000.
            final long δt = clock.elapsedRealtime() + secondsFromNow * 1000;
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, δt, intent);
        }
}
