/*
 * Reports app and device details: the app label and version name come from the PackageManager, and
 * the device maker and model come from Build. It also finds which hybrid framework, and which
 * version of it, is bundled by trying to load known classes by name. Most lookups swallow their
 * failures and return a placeholder such as "unknown" instead. It also queries the broadcast
 * receivers the host app declares for SDK actions: one method needs exactly one receiver class,
 * while the PreferencesHolder checks only ask whether any receiver exists.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.internal.contract.PreferencesHolder;
import com.calravik.retail.android.internal.common.ActionNames;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.OptionFactory;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AppInfoProvider implements PreferencesHolder {

    public final Context context;

    public AppInfoProvider(Context context){
        this.context = context;
    }

    /**
     * Any exception, or a null label, falls through to "unknown: " plus the package name, so the
     * result is never null.
     */
    public String getAppLabel() {
        final PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            CharSequence text = context.getPackageManager().getApplicationLabel(ai);
            if (text != null) {
                return text.toString();
            }
        } catch (Exception ignored) {}

        return "unknown: " + packageName;
    }

    /**
     * Returns "unknown" when versionName is unset or the package lookup throws.
     */
    public String getAppVersionName() {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null) {
                return version;
            }
        } catch (Exception ignored) {}

        return "unknown";
    }

    public String getDeviceManufacturer() {
        String manufacturer = android.os.Build.MANUFACTURER;
        return manufacturer != null ? manufacturer : "unknown";
    }

    public String getDeviceModel() {
        String model = android.os.Build.MODEL;
        if (model != null) {
            String manufacturer = getDeviceManufacturer();

            // Drops a leading manufacturer prefix so the maker isn't repeated: with MANUFACTURER
            // "Acme" and MODEL "Acme X1" the result is "X1". The match is case-sensitive, and a
            // model that doesn't start with the maker is returned unchanged.
            if (model.startsWith(manufacturer)) {
                return model.substring(manufacturer.length()).trim();
            } else {
                return model;
            }
        } else {
            return "unknown";
        }
    }

    public String getFrameworkName() {

        String name;

        // Detect the hybrid framework by probing for its runtime classes; later matches take precedence
        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            name = "cordova";
        } catch (Exception ignored) {
            name = "native";
        }

        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            name = "appcelerator";
        } catch (Exception ignored) {
        }

        try {
            Class.forName("mono.android.Runtime");
            name = "xamarin";
        } catch (Exception ignored) {
        }

        try {
            Class.forName("com.facebook.react.ReactActivity");
            name = "react";
        } catch (Exception ignored) {
        }

        // With both the Cordova and React classes present the result is "react"; with none of the
        // four classes present it is "native".
        return name;
    }

    /**
     * Probes frameworks in the same order as getFrameworkName, and a later match overwrites an
     * earlier one. The result is an empty string when none is found. Throwable is caught, so
     * linkage errors while loading or invoking are swallowed too.
     */
    public String getFrameworkVersion() {
        String version = "";

        try {

            Class cls = Class.forName("org.apache.cordova.CordovaWebView");
            Field field = cls.getField("CORDOVA_VERSION");
            // The field is static, so the object passed to get is ignored.
            Object value = field.get(cls);
            version = (String) value;
        } catch (Throwable ignored) {
        }

        try {

            Class<?> callerClass = Class.forName("ti.modules.titanium.TitaniumModule");
            Method method = callerClass.getMethod("getVersion");
            // getVersion is called on an instance, so a TitaniumModule is built with its
            // no-argument constructor.
            Object object = callerClass.newInstance();
            Object value = method.invoke(object);
            version = (String) value;
        } catch (Throwable ignored) {
        }

        try {

            Class.forName("mono.android.Runtime");
            // No version is read for Xamarin; finding the class alone sets a fixed label.
            version = "unknown mono version";
        } catch (Throwable ignored) {
        }

        return version;
    }

    /**
     * Looks up the receivers this package declares for the named SDK action and returns the class
     * only when there is exactly one. It returns None when there is no receiver, when a second one
     * is found (logging a warning), or when a receiver class cannot be loaded (logging the
     * exception).
     */
    public static Option<Class<?>> findSingleReceiverClass(String actionName, Option<Trigger> trigger, Context context) {

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(ActionNames.getAction(context, actionName));
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, 0);

        try {
            Class<?> clazz = null;

            for (ResolveInfo ri : resolveInfos) {
                Class<?> cls = Class.forName(ri.activityInfo.name);

                // A second entry ends the search at once, because a single target can't be chosen.
                if (clazz != null) {
                    SdkLog.logMessage(context, trigger, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", actionName);
                    return None.getInstance();
                } else {
                    clazz = cls;
                }
            }

            // An empty receiver list leaves clazz null, which becomes None.
            return OptionFactory.fromNullable(clazz);
        } catch (ClassNotFoundException e) {
            SdkLog.logException(context, "SystemPhoneStateDao", "ClassNotFoundException", e);
            return None.getInstance();
        }
    }

    /** Whether the app has a receiver for the SDK action, e.g. plot.FilterNotifications. */
    private boolean hasReceiver(String actionName) {
        Intent intent = new Intent(ActionNames.getAction(context, actionName));
        intent.setPackage(context.getPackageName());
        // Only whether a matching receiver exists counts, not how many there are or which class
        // they use.
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    /**
     * Each of these checks maps a PreferencesHolder flag to one SDK action name and is true when
     * the app declares a receiver for that action.
     */
    @Override
    public boolean hasFilterNotifications() {
        return hasReceiver("plot.FilterNotifications");
    }

    @Override
    public boolean hasCustomEventHandler() {
        return hasReceiver("plot.OpenNotification");
    }

    @Override
    public boolean hasCustomGeotriggerHandler() {
        return hasReceiver("plot.HandleGeotriggers");
    }

    @Override
    public boolean hasEventFilter() {
        return hasReceiver("plot.FilterEvents");
    }
}
