package com.calravik.retail.android.internal.platform;

/**
 * The builder of the SDK's sticky notifications, as the background parts hold it.
 */
public interface NotificationFactoryHolder {
}
