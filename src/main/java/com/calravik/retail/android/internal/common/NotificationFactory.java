package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.helpers.NotificationCopier;
import com.calravik.retail.android.internal.support.FilterableNotificationFactoryBase;
import com.calravik.retail.android.internal.support.NotificationFormatter;

/**
 * The notification factory (FilterableNotification.FACTORY) as the registry hands it on.
 */
public interface NotificationFactory extends NotificationCopier, NotificationFormatter, FilterableNotificationFactoryBase {
}
