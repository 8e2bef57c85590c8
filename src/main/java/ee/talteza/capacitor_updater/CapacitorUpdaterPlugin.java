/*
 * Wires a Capacitor plugin to an update prompt that it builds in load() and serves as host for.
 * Two checks can feed that prompt: an asynchronous Play Core query, and a POST to a configured
 * update server made on a separate thread. The Play query stores its result in a volatile field
 * that the prompt reads back through the host interface. The server's reply is passed on as a
 * JSObject. Failures of the server check are logged and leave no prompt.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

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
        // The prompt gets the same "CapacitorUpdater" preferences file that the tests read its
        // cooldown keys from.
        SharedPreferences prefs = getContext().getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
        appUpdateManager = AppUpdateManagerFactory.create(getContext());
        // The prompt is built before either check starts, because both callbacks below call into
        // it.
        nativeUpdatePrompt = new NativeUpdatePrompt(getConfig(), prefs, logger, this);
        if (nativeUpdatePrompt.isOnStoreCheckEnabled()) {
            // The Play query is asynchronous; load() returns at once and the listener runs later.
            // On failure nothing is cached and no prompt is offered.
            appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    // The info is cached before the availability test, so it is kept even when no
                    // update is available. The prompt can use it later through
                    // getCachedAppUpdateInfo().
                    setCachedAppUpdateInfo(info);
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        nativeUpdatePrompt.maybeShowForStoreUpdateAvailable();
                    }
                });
        }
        String updateUrl = getConfig().getString("updateUrl", null);
        if (updateUrl != null && !updateUrl.isEmpty()) {
            // The request runs on its own thread because Android forbids network I/O on the main
            // thread. Each load() with an updateUrl starts a new thread.
            new Thread(() -> checkForUpdate(updateUrl)).start();
        }
    }

    /** Posts the app's id and native version to the update server and hands its reply to the prompt. */
    private void checkForUpdate(String updateUrl) {
        try {
            // Any failure in this block is caught below and logged as a warning under the
            // "CapacitorUpdater" tag: a refused connection, an HTTP error status (getInputStream
            // throws then), or a reply that is not JSON.
            HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // For example, an app at version 1.0.0 sends {"app_id":"<package
            // name>","native_version":"1.0.0"}. native_version is omitted when
            // getNativeBuildVersion() returns null.
            JSONObject body = new JSONObject().put("app_id", getPackageNameForStore()).put("native_version", getNativeBuildVersion());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // The whole body is joined into one string and parsed as JSON. The prompt is
                // called here on the background thread, not the main thread.
                nativeUpdatePrompt.maybeShowForUpdateBlock(new JSObject(reader.lines().collect(Collectors.joining("\n"))));
            }
        } catch (Exception e) {
            logger.warn("Update check failed: " + e.getMessage());
        }
    }

    @Override
    public String getNativeBuildVersion() {
        try {
            // The user-visible versionName is returned, not the versionCode; this is the value the
            // cooldown records and the server compares.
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
        // The field is volatile because the Play listener writes it and the prompt may read it
        // from another thread.
        cachedAppUpdateInfo = info;
    }
}
