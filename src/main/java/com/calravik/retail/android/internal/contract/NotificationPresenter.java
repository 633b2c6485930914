package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.dao.NotificationFactoryProvider;

/**
 * The notification intent factory as the registry builds it.
 */
public interface NotificationPresenter extends NotificationFactoryProvider {
}
