package com.calravik.retail.android.internal.data;

/**
 * The SDK's shared preferences file, as the background controller holds it.
 */
public interface Settings {
}
