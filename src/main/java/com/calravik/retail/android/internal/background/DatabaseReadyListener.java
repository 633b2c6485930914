package com.calravik.retail.android.internal.background;

/**
 * Run on the worker thread once it is ready, before it handles any operation.
 */
public interface DatabaseReadyListener {
    void onDatabaseReady();
}
