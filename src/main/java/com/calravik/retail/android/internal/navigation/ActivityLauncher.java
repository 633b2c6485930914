/*
 * Starts an activity from a stored Context. launch uses BackStackLauncher on Jelly Bean and newer,
 * and DirectLauncher otherwise. When the "add main activity to back stack" setting is true,
 * BackStackLauncher puts the app's launch intent below the target. The setting defaults to false
 * when it is missing. Without a back stack, both launchers start the target in a new task.
 */
package com.calravik.retail.android.internal.navigation;

import android.annotation.TargetApi;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;

public class ActivityLauncher {
  public final Context context;
  public final SettingsStore settings;

  public ActivityLauncher(Context context, SettingsStore settings) {
    this.context = context;
    this.settings = settings;
  }

  public void launch(Intent intent) {
    Launcher launcher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
        new BackStackLauncher() : new DirectLauncher();

    // The boolean setting is read twice, and a missing value counts as false. The settings object
    // must be a PreferenceStore, or the cast throws.
    launcher.launch(intent, ((PreferenceStore) settings).findBoolean("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK").isEmpty() ? false : (((PreferenceStore) settings).findBoolean("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK").get()));
  }

  public interface Launcher {
    void launch(Intent intent, boolean addMainActivityToBackStack);
  }

  public class DirectLauncher implements Launcher {
    @Override public void launch(Intent intent, boolean addMainActivityToBackStack) {
      // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that isn't an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * This is an inner class, so it uses the outer launcher's context.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public class BackStackLauncher implements Launcher {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override public void launch(Intent intent, boolean addMainActivityToBackStack) {
      if (addMainActivityToBackStack) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the app has no launcher activity; then only
        // the target is put on the stack.
        if (launch != null) {
          stackBuilder.addNextIntent(launch);
        }

        // The launch intent is added first so it sits below the target, and Back from the target
        // returns to the main activity.
        stackBuilder.addNextIntent(intent);

        stackBuilder.startActivities();
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    }
  }
}
