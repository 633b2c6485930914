/*
 * Wraps the time sources read elsewhere: elapsed realtime since boot (used for alarms), the
 * current UTC calendar, and wall-clock milliseconds, either plain or shifted to local time.
 */
package com.calravik.retail.android.internal.platform;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Clock {

        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        public Calendar utcCalendar() {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(new Date());
            return calendar;
        }

        /**
         * Adds the default zone's offset at this instant, including daylight saving, to UTC
         * milliseconds. At UTC+2, 10:00 UTC yields the value for 12:00, so the result is shifted
         * and is not a true epoch time.
         */
        public long localTimeMillis(){
            Date date = new Date();
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(date.getTime());
            return date.getTime() + offset;
        }

        /** Wall-clock milliseconds, the unit of the stored timestamps. */
        public long currentTime() {
            return System.currentTimeMillis();
        }

        /**
         * Returns the same value as currentTime.
         */
        public long now() {
            return currentTime();
        }

}
