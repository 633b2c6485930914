package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.contract.NotificationPresenter;

/**
 * The notification intent factory's own contract.
 */
public interface NotificationDao extends NotificationPresenter {
}
