/*
 * Decides whether and when to show a native alert asking the user to update the app from the
 * store, and sends an accepted prompt to an in-app immediate update or to the Play Store page.
 * There are two triggers: update responses that signal a native block, and store update checks.
 * Both pass through scheduleShow, which applies the country filter, per-version dedupe and the
 * guard flag before posting the dialog to the main thread after 600 ms. The dialog records the
 * version as shown when it appears or is cancelled, and releases the guard when it is dismissed.
 * The host supplies the activity, native version, package name, update manager and a shared
 * AppUpdateInfo cache.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginConfig;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Shows a native alert when an update response requires a store update, or when a store update is available.
 */
final class NativeUpdatePrompt {

    /**
     * These keys are written together by recordShown and read together by
     * shouldShowForNativeVersion, so the cooldown applies only to the version stored alongside the
     * timestamp.
     */
    static final String PREF_LAST_SHOWN_MS = "CapacitorUpdater.nativeUpdatePromptLastShownMs";
    static final String PREF_LAST_NATIVE_VERSION = "CapacitorUpdater.nativeUpdatePromptLastNativeVersion";

    /**
     * getCachedAppUpdateInfo and setCachedAppUpdateInfo share one AppUpdateInfo with the host. The
     * update button reuses it and replaces it after a fresh query.
     */
    interface NativeUpdatePromptHost {
        Activity getActivity();
        String getNativeBuildVersion();
        String getPackageNameForStore();
        AppUpdateManager getAppUpdateManager();
        AppUpdateInfo getCachedAppUpdateInfo();
        void setCachedAppUpdateInfo(AppUpdateInfo info);
    }

    /**
     * The set is static, so it outlives any single instance for the life of the process. Once a
     * version is added it is never prompted again in this process, whatever the cooldown, until
     * the set is cleared.
     */
    private static final Set<String> SESSION_SHOWN_NATIVE_VERSIONS = new HashSet<>();

    /** Clears session-level dedupe so unit tests start from a clean slate. */
    static void resetSessionStateForTesting() {
        SESSION_SHOWN_NATIVE_VERSIONS.clear();
    }

    private final boolean enabled;
    private final boolean onStoreCheck;
    private final String title;
    private final String message;
    private final String updateButton;
    private final String laterButton;
    private final String countryFilter;
    private final long cooldownMs;
    private final SharedPreferences prefs;
    private final Logger logger;
    private final NativeUpdatePromptHost host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the delayed show task so it can be removed from the handler before being replaced or
     * reset.
     */
    private Runnable pendingShowRunnable;
    /**
     * True while a store-update prompt should be considered active: from scheduling through
     * dialog dismissal (or until showing the dialog is abandoned). Prevents duplicate prompts.
     */
    private volatile boolean promptPresentationActive = false;

    /** Clears prompt presentation state after the modal is gone or a schedule aborts. */
    private synchronized void clearPresentationGuard() {
        promptPresentationActive = false;
        pendingShowRunnable = null;
    }

    /** Test-only: clear in-flight prompt guard. */
    void resetPresentationStateForTesting() {
        promptPresentationActive = false;
        // Removes a queued show so it cannot fire after the reset.
        if (pendingShowRunnable != null) {
            mainHandler.removeCallbacks(pendingShowRunnable);
            pendingShowRunnable = null;
        }
    }

    /** Test-only: whether a prompt is still marked active. */
    boolean isPromptPresentationActiveForTesting() {
        return promptPresentationActive;
    }

    NativeUpdatePrompt(PluginConfig config, SharedPreferences prefs, Logger logger, NativeUpdatePromptHost host) {
        this.prefs = prefs;
        this.logger = logger;
        this.host = host;
        this.enabled = config.getBoolean("nativeUpdatePrompt", false);
        this.onStoreCheck = config.getBoolean("nativeUpdatePromptOnStoreCheck", false);
        this.title = config.getString("nativeUpdatePromptTitle", null);
        this.message = config.getString("nativeUpdatePromptMessage", null);
        this.updateButton = config.getString("nativeUpdatePromptUpdateButton", null);
        this.laterButton = config.getString("nativeUpdatePromptLaterButton", null);
        this.countryFilter = config.getString("nativeUpdatePromptCountry", null);
        // The value is clamped to at least 1 hour. For example, 0 or -5 becomes 3,600,000 ms, and
        // the default of 24 becomes 86,400,000 ms.
        int cooldownHours = config.getInt("nativeUpdatePromptCooldownHours", 24);
        this.cooldownMs = TimeUnit.HOURS.toMillis(Math.max(1, cooldownHours));
    }

    /** True when {@link #maybeShowForStoreUpdateAvailable()} may show the prompt after a store update check. */
    boolean isOnStoreCheckEnabled() {
        return enabled && onStoreCheck;
    }

    /**
     * Any one of three signals counts as a block: breaking is true, message equals
     * store_update_required exactly, or error starts with disable_auto_update, so any longer error
     * code with that prefix matches too. A null response is never a block.
     */
    static boolean isNativeStoreUpdateBlock(JSObject response) {
        if (response == null) {
            return false;
        }
        if (response.optBoolean("breaking", false)) {
            return true;
        }
        if ("store_update_required".equals(response.optString("message", ""))) {
            return true;
        }
        String error = response.optString("error", "");
        return error.startsWith("disable_auto_update");
    }

    /**
     * This path needs only the enabled flag, unlike the store-check path, which also needs
     * onStoreCheck.
     */
    void maybeShowForUpdateBlock(JSObject response) {
        if (!enabled || !isNativeStoreUpdateBlock(response)) {
            return;
        }
        scheduleShow();
    }

    void maybeShowForStoreUpdateAvailable() {
        if (!isOnStoreCheckEnabled()) {
            return;
        }
        scheduleShow();
    }

    /**
     * Synchronized so the check and set of promptPresentationActive are atomic for concurrent
     * callers. A call rejected by the filter, the version or the guard leaves the state unchanged.
     * An empty or null native version never prompts.
     */
    private synchronized void scheduleShow() {
        if (!matchesCountryFilter()) {
            return;
        }
        String nativeVersion = host.getNativeBuildVersion();
        if (nativeVersion == null || nativeVersion.isEmpty()) {
            return;
        }
        if (!shouldShowForNativeVersion(nativeVersion)) {
            return;
        }
        if (promptPresentationActive) {
            return;
        }
        promptPresentationActive = true;
        // The guard was false here, so any remaining runnable is stale. Removing it keeps at most
        // one show posted.
        if (pendingShowRunnable != null) {
            mainHandler.removeCallbacks(pendingShowRunnable);
        }
        pendingShowRunnable = () -> showDialog(nativeVersion);
        mainHandler.postDelayed(pendingShowRunnable, 600L);
    }

    /**
     * With a 24-hour cooldown, the same version last shown 2 hours ago returns false. A different
     * version returns true even minutes later, because the stored timestamp belongs only to the
     * stored version. A lastShown of 0 means nothing was ever recorded.
     */
    boolean shouldShowForNativeVersion(String nativeVersion) {
        if (SESSION_SHOWN_NATIVE_VERSIONS.contains(nativeVersion)) {
            return false;
        }
        String lastVersion = prefs.getString(PREF_LAST_NATIVE_VERSION, "");
        long lastShown = prefs.getLong(PREF_LAST_SHOWN_MS, 0L);
        if (nativeVersion.equals(lastVersion) && lastShown > 0 && System.currentTimeMillis() - lastShown < cooldownMs) {
            return false;
        }
        return true;
    }

    /**
     * The filter is comma-separated, trimmed and case-insensitive, so " ee, fi" matches the device
     * country "EE". A blank filter allows every device, and a locale with no country matches no
     * non-blank filter.
     */
    boolean matchesCountryFilter() {
        if (countryFilter == null || countryFilter.trim().isEmpty()) {
            return true;
        }
        String deviceCountry = Locale.getDefault().getCountry();
        if (deviceCountry == null || deviceCountry.isEmpty()) {
            return false;
        }
        String normalizedDevice = deviceCountry.toUpperCase(Locale.ROOT);
        for (String entry : countryFilter.split(",")) {
            if (entry != null && normalizedDevice.equals(entry.trim().toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void showDialog(String nativeVersion) {
        Activity activity = host.getActivity();
        // Abandoning here clears the guard without recording anything, so a later schedule can
        // still show the prompt for this version.
        if (activity == null || activity.isFinishing()) {
            clearPresentationGuard();
            return;
        }

        // Null or empty config strings fall back to built-in English text, field by field.
        String dialogTitle = title != null && !title.isEmpty() ? title : "Update available";
        String dialogMessage =
            message != null && !message.isEmpty()
                ? message
                : "A new version of this app is available in the store. Update now to continue receiving live updates.";
        String positive = updateButton != null && !updateButton.isEmpty() ? updateButton : "Update";
        String negative = laterButton != null && !laterButton.isEmpty() ? laterButton : "Not now";

        try {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setCancelable(true)
                .setPositiveButton(positive, (d, which) -> onUpdateSelected())
                .setNegativeButton(
                    negative,
                    (d, which) -> {
                        d.dismiss();
                    }
                )
                .create();

            // The single-element array lets the lambdas flip a shared flag, so recordShown runs at
            // most once even if both the show and cancel listeners fire.
            final boolean[] recorded = { false };
            Runnable markRecorded = () -> {
                if (!recorded[0]) {
                    recorded[0] = true;
                    recordShown(nativeVersion);
                }
            };
            // Recording on show starts the cooldown as soon as the dialog appears, whichever
            // button is later pressed. The cancel listener also records if the dialog is
            // cancelled.
            dialog.setOnShowListener(d -> markRecorded.run());
            dialog.setOnCancelListener(d -> markRecorded.run());
            // Dismissal follows either button or a cancel and releases the guard, so later
            // triggers are limited only by the version dedupe and cooldown.
            dialog.setOnDismissListener(d -> clearPresentationGuard());
            dialog.show();
        } catch (Exception e) {
            // When creating or showing the dialog throws, nothing is recorded and the guard is
            // released, so a later trigger can try again.
            logger.warn("Could not show native update prompt: " + e.getMessage());
            clearPresentationGuard();
        }
    }

    void recordShown(String nativeVersion) {
        // The session set changes at once, while apply writes the preferences asynchronously. The
        // same version is therefore blocked in this process even before the write lands.
        SESSION_SHOWN_NATIVE_VERSIONS.add(nativeVersion);
        prefs.edit().putString(PREF_LAST_NATIVE_VERSION, nativeVersion).putLong(PREF_LAST_SHOWN_MS, System.currentTimeMillis()).apply();
    }

    private void onUpdateSelected() {
        // If the cached info already shows an allowed immediate update, it is used without a
        // query. Otherwise the manager is queried, the host cache is refreshed, and the store page
        // opens when no immediate update is allowed or the query fails.
        AppUpdateInfo cached = host.getCachedAppUpdateInfo();
        if (
            cached != null &&
            cached.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            cached.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        ) {
            startImmediateUpdate(cached);
            return;
        }

        AppUpdateManager manager = host.getAppUpdateManager();
        manager
            .getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                host.setCachedAppUpdateInfo(info);
                if (
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    startImmediateUpdate(info);
                } else {
                    openPlayStore();
                }
            })
            .addOnFailureListener(e -> openPlayStore());
    }

    private void startImmediateUpdate(AppUpdateInfo appUpdateInfo) {
        // A missing or finishing activity cannot host the update flow, so the store page is opened
        // instead.
        Activity activity = host.getActivity();
        if (activity == null || activity.isFinishing()) {
            openPlayStore();
            return;
        }
        try {
            AppUpdateManager manager = host.getAppUpdateManager();
            boolean started = manager.startUpdateFlowForResult(
                appUpdateInfo,
                activity,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                9001
            );
            // A false return, meaning the flow did not start, falls back to the store page, as
            // does any exception thrown while starting it.
            if (!started) {
                openPlayStore();
            }
        } catch (Exception e) {
            logger.warn("Immediate update from prompt failed: " + e.getMessage());
            openPlayStore();
        }
    }

    /**
     * Tries the market: scheme first and, only on ActivityNotFoundException, the web URL. A null
     * activity means nothing opens. NEW_TASK is added to both intents.
     */
    private void openPlayStore() {
        String packageName = host.getPackageNameForStore();
        Activity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ex) {
                logger.error("Failed to open Play Store from native update prompt: " + ex.getMessage());
            }
        }
    }
}
