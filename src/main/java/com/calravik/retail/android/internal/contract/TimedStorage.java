package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.data.Repository;

/**
 * The sent-notification table (SentNotificationTable) as the registry builds it.
 */
public interface TimedStorage extends Repository {
}
