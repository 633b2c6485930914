package com.calravik.retail.android.internal.broadcast;

import android.location.Location;

/**
 * Extended Location class that reports the current system time as its
 * time.
 *
 */
public class CurrentTimeLocation extends Location {
    public CurrentTimeLocation(Location l) {
        super(l);
    }

    /**
     * Every call returns the current clock, so the copied fix looks fresh regardless of when it
     * was taken.
     */
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
