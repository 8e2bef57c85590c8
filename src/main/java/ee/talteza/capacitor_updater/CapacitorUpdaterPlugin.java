package ee.talteza.capacitor_updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * The plugin that Capacitor loads: it creates the native update prompt and hands it what it needs.
 */
@CapacitorPlugin(name = "CapacitorUpdater")
public class CapacitorUpdaterPlugin extends Plugin implements NativeUpdatePrompt.NativeUpdatePromptHost {

    private final Logger logger = new Logger();
    private AppUpdateManager appUpdateManager;
    private volatile AppUpdateInfo cachedAppUpdateInfo;
    private NativeUpdatePrompt nativeUpdatePrompt;

    @Override
    public void load() {
        SharedPreferences prefs = getContext().getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
        appUpdateManager = AppUpdateManagerFactory.create(getContext());
        nativeUpdatePrompt = new NativeUpdatePrompt(getConfig(), prefs, logger, this);
        if (nativeUpdatePrompt.isOnStoreCheckEnabled()) {
            appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    setCachedAppUpdateInfo(info);
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        nativeUpdatePrompt.maybeShowForStoreUpdateAvailable();
                    }
                });
        }
    }

    @Override
    public String getNativeBuildVersion() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getPackageNameForStore() {
        return getContext().getPackageName();
    }

    @Override
    public AppUpdateManager getAppUpdateManager() {
        return appUpdateManager;
    }

    @Override
    public AppUpdateInfo getCachedAppUpdateInfo() {
        return cachedAppUpdateInfo;
    }

    @Override
    public void setCachedAppUpdateInfo(AppUpdateInfo info) {
        cachedAppUpdateInfo = info;
    }
}
