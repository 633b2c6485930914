package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.contract.LocationScanner;
import com.calravik.retail.android.internal.platform.Clock;

/**
 * The location history as the registry builds it: speed estimates over maxEntries locations,
 * a history of historyLimit rows.
 */
public class LocationScanStore extends LocationHistoryDao implements LocationScanner {
    public final Clock clock;

    public LocationScanStore(DatabaseConnection connection, Clock clock, int maxEntries, int historyLimit) {
        super(connection, maxEntries, historyLimit);
        this.clock = clock;
    }
}
