package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.dao.GeofenceStateStore;
import com.calravik.retail.android.internal.data.BeaconStore;

/**
 * The region and beacon state store, as the registry builds it (BeaconStorage).
 */
public interface NotificationIntents extends BeaconStore, GeofenceStateStore {
}
