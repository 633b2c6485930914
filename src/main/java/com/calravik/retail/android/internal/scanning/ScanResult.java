package com.calravik.retail.android.internal.scanning;

/**
 * What a trigger handler is handed after a scan or match run; done() runs once the handler has
 * finished with it (for example, after re-registering for activity updates).
 */
public interface ScanResult {
    void done();
}
