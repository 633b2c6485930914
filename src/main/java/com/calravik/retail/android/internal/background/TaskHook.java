package com.calravik.retail.android.internal.background;

/**
 * Reports the phone's state (app, OS and device details) when it has changed.
 */
public interface TaskHook {
    void sendPhoneState();
}
