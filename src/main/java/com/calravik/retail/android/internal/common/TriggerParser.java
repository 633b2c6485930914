package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.support.GeotriggerFactoryBase;
import com.calravik.retail.android.internal.support.NotificationBuilder;

/**
 * The geotrigger factory (Geotrigger.PARSER) as the registry hands it on.
 */
public interface TriggerParser extends NotificationBuilder, GeotriggerFactoryBase {
}
