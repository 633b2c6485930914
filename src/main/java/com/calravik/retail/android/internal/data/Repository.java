package com.calravik.retail.android.internal.data;

/**
 * The sent-notification table as the matchers hold it.
 */
public interface Repository {
}
