package com.calravik.retail.android.internal.contract;

/**
 * The log exporter as the registry and the settings handler hold it.
 */
public interface LogExporterHolder {
}
