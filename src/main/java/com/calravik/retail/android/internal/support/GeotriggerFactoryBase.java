package com.calravik.retail.android.internal.support;

/**
 * The geotrigger factory as the matching service holds it.
 */
public interface GeotriggerFactoryBase {
}
