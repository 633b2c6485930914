/*
 * Receives location events and plain string messages through two separate methods.
 */
package com.calravik.retail.android.internal.location;

public interface LocationEventHandler {
  void handleEvent(LocationEvent event);
  void handleMessage(String message);
}
