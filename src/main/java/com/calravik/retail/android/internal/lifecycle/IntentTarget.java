package com.calravik.retail.android.internal.lifecycle;

/**
 * The external-region handler as the app's region requests reach it.
 */
public interface IntentTarget {
}
