package com.calravik.retail.android.internal.broadcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.PlotBootReceiver;
import com.calravik.retail.android.internal.common.ActionNames;

import java.util.List;

/**
 * Performs some simple runtime tests on whether the Plot SDK has been
 * integrated correctly.
 */
public class IntegrationChecker {

    /**
     * Exception that is thrown in this class only when an integration error
     * is encountered.
     *
     */
    public static class IntegrationException extends RuntimeException {
        public IntegrationException(String message) {
            super(message);
        }
    }

    public final boolean verifyManifest;
    public final Context context;
    public final PackageManager packageManager;

    /**
     * Creates a new instance.
     *
     * @param context The context to use.
     * @param verifyManifest Whether to check the permissions and the boot receiver.
     */
    public IntegrationChecker(Context context, boolean verifyManifest) {
        this.context = context;
        this.verifyManifest = verifyManifest;
        packageManager = context.getPackageManager();
    }

    /**
     * Checks for the presence of a boot-and-home receiver to ensure that Plot
     * starts automatically after a device reboot.
     */
    public final void checkBootReceiver() {
        // Determine if there is a boot and home receiver
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The intent names PlotBootReceiver explicitly. An empty result means that receiver could
        // not be resolved for this intent.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setClass(context, PlotBootReceiver.class);

        @SuppressWarnings("deprecation")
        final List<ResolveInfo> list =
            packageManager.queryBroadcastReceivers(intent, 0);

        if (list.isEmpty()) {
            throw new IntegrationException(
                "Unable to find PlotBootReceiver, Plot won't "
                    + "automatically start after reboot");
        }
    }

    /**
     * Checks that no more than one receiver is able to catch
     * Plot notification intents.
     */
    public final void checkOpenNotificationReceiver() {

        // Rejects more than one receiver for the app-specific open-notification action. Zero
        // receivers pass this check.
        if (ActionNames.countOpenNotificationReceivers(context) > 1) {
            final String action =
                ActionNames.getAction(context, "plot.OpenNotification");

            throw new IntegrationException(
                "More than one receiver for Intent '" + action + "'");
        }
    }

    /**
     * Checks that all permissions are given to this application.
     */
    public final void checkPermissions() {
        // Determine whether all permissions are present
        String[] permissions;

        // Below API 23 (M), fine location is also required. From M on it is not part of this
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissions = new String[] {
                "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.INTERNET",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WAKE_LOCK",
                };
        } else {
            permissions = new String[] {
                "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.INTERNET",
                "android.permission.WAKE_LOCK",
                };
        }

        // The first denied permission ends the loop, so each run reports at most one missing
        // permission.
        for(String permission : permissions) {
            // Check for permission
            if (packageManager.checkPermission(
                permission,
                context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                throw new IntegrationException(
                    "Permission '" + permission + "' not defined");
            }
        }
    }

    /**
     * Tests for runtime integration of the SDK in the integrating
     * application. Errors are logged and shown in a toast. The permission
     * and boot receiver checks only run when verifyManifest is set.
     */
    public void verify() {
        // Checks run in this order and stop at the first IntegrationException. Only that message
        // is logged and shown.
        try {
            if (verifyManifest) {
                checkPermissions();
                checkBootReceiver();
            }

            // getActivityInfo throws NameNotFoundException when LandingPageActivity is absent from
            // the manifest; that becomes an IntegrationException.
            try {
                // Determine if there is a landingpage
                ComponentName completeComponent = new ComponentName(
                    context, LandingPageActivity.class);

                packageManager.getActivityInfo(completeComponent, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IntegrationException(
                    "Activity com.calravik.retail.android.LandingPageActivity"
                        + " isn't registered in manifest");
            }

            checkOpenNotificationReceiver();
            checkBackgroundServiceNotRegistered();
        } catch (IntegrationException t) {
            // Log a warning
            final String message = t.getMessage();
            // The log tag is the app label. It falls back to the package name when the label is
            // null or the lookup throws.
            final StringBuilder sb = new StringBuilder("");

            final String packageName = context.getPackageName();

            String name;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    packageName, 0);
                CharSequence l =
                    context.getPackageManager().getApplicationLabel(info);
                name = (l != null) ? l.toString() : packageName;
            } catch (final Exception ex) {
                name = packageName;
            }

            String tag = sb.append(name).toString();

            Log.e(tag,
                "Not all steps that are mentioned in the integration manual are " +
                    "completed. Please consult our documentation at " +
                    "https://docs.sdk.example/app-library-documentation-latest/");
            Log.e(tag, "Error message: " + message);

            // Toast.makeText needs a Looper on the calling thread, so this error path expects to
            // run on such a thread.
            Toast.makeText(context, "Plot integration error:" + "\n" + message,
                Toast.LENGTH_LONG).show();
        }
    }

    public final void checkBackgroundServiceNotRegistered() {
        try {
            final PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) {
                return;
            }

            for (ServiceInfo service : info.services) {
                // Matching uses contains, so any declared service whose class name includes this
                // name fails the check.
                if (service.name.contains("com.calravik.retail.android.PlotBackgroundService")) {
                    throw new IntegrationException(
                        "Service " + "com.calravik.retail.android.PlotBackgroundService"
                            + " must not be registered in the manifest");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for the app's own package is only printed; the check then
            // passes.
            e.printStackTrace();
        }
    }
}
