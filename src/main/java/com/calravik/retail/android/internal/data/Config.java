package com.calravik.retail.android.internal.data;

/**
 * The notification database settings (Settings2) as the matchers hold it.
 */
public interface Config {
}
