/*
 * Opens an app link by wrapping the URL in an ACTION_VIEW intent, optionally tied to one package.
 * It launches the intent through the ActivityLauncher only when some activity can handle it.
 * openAppLink chains createViewIntent and deliverIntent and turns any exception into a logged
 * false.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.navigation.ActivityLauncher;

public class AppLinkLauncher {

    public final Context context;
    public final ActivityLauncher intentRouter;

    public AppLinkLauncher(Context context, ActivityLauncher intentRouter) {
        this.context = context;
        this.intentRouter = intentRouter;
    }


    public final Intent createViewIntent(String appURL) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appURL));
        return intent;
    }

    public final boolean deliverIntent(Intent intent) {

        // Resolving first keeps launch from being handed an intent nothing can handle; false tells
        // the caller nothing was launched.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intentRouter.launch(intent);
            return true;
        }
        return false;
    }

    public final boolean openAppLink(String applink, String packageName) {

        try {
            Intent intent = createViewIntent(applink);
            // A null package leaves the choice of handler to the system.
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            return deliverIntent(intent);

        } catch (Exception e) {
            SdkLog.logException(context, "SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", e);
            return false;
        }

    }
}
