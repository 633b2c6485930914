package it.melleren.loquis;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.broadcast.ServiceRegistryHolder;

/**
 * Robolectric uses this in place of LoquisApp (its Test-prefixed name in the same package). It does
 * the host's part of a process start that Robolectric leaves out: it creates the manifest's content
 * providers, in their init order, before the application's onCreate, as Android does.
 */
public class TestLoquisApp extends LoquisApp {

    @Override
    public void onCreate() {
        // The SDK's registry is a process singleton too: a new process starts without it, and the
        // last test's worker thread ends.
        if (ComponentRegistry.instance != null && ComponentRegistry.instance.dispatcher instanceof DatabaseThreadRunner
                && ((DatabaseThreadRunner) ComponentRegistry.instance.dispatcher).handlerThread != null) {
            ((DatabaseThreadRunner) ComponentRegistry.instance.dispatcher).handlerThread.quit();
        }
        ComponentRegistry.instance = null;
        ComponentRegistry.apiInstance = null;
        ComponentRegistry.interfaceFactory = null;
        ServiceRegistryHolder.registry = null;
        // FileProviders (the SDK's log provider too) cache each authority's folders, this run's files dir included.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FileProvider cache", e);
        }
        try {
            ProviderInfo[] providers = getPackageManager()
                .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            java.util.Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException("content providers", e);
        }
        super.onCreate();
    }
}
