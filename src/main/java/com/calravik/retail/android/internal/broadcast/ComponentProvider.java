package com.calravik.retail.android.internal.broadcast;

/**
 * Published once the SDK's components are built; a non-null instance means they are ready.
 */
public interface ComponentProvider {
}
