package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.dao.LocationHistoryStore;

/**
 * The location scan history (LocationScanStore) as the registry builds it.
 */
public interface LocationScanner extends LocationHistoryStore {
}
