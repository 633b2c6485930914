/*
 * Holds an ActivityLauncher together with a Context so both can be passed around as one value.
 */
package com.calravik.retail.android.internal.navigation;

import android.content.Context;

public class LauncherContext {
  public final ActivityLauncher launcher;
  public final Context context;

  public LauncherContext(ActivityLauncher launcher, Context context) {
    this.launcher = launcher;
    this.context = context;
  }
}
