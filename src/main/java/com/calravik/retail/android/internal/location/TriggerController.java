/*
 * Abstract base for a trigger source that can be started, stopped, delayed and switched on or off,
 * and that reports to its public listener.
 */
package com.calravik.retail.android.internal.location;

public abstract class TriggerController {

  public TriggerListener listener;

  public abstract void start();
  public abstract void stop();
  public abstract void scheduleDelay(long time);
  public abstract void setActive(boolean enabled);

}
