/*
 * Robolectric tests that drive the plugin the way the Capacitor host does: attach, load, then run
 * the main looper. A shadowed AppUpdateManagerFactory supplies Play's FakeAppUpdateManager, and a
 * local UpdateServer answers the HTTP check. Dialogs only appear once the looper clock is
 * advanced, so each test idles a set number of milliseconds before it inspects ShadowAlertDialog.
 * Some tests build NativeUpdatePrompt directly, with a null host, to exercise its version, block
 * and country rules in isolation.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginConfig;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CapacitorUpdaterPluginTest {

    /** Hands the plugin Play's FakeAppUpdateManager in place of the Play Store. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store;
        }
    }

    /**
     * This prefix has no closing brace; each caller appends "}" or further keys and the brace.
     */
    private static final String STORE_CHECK = "{nativeUpdatePrompt: true, nativeUpdatePromptOnStoreCheck: true";

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The prompt keeps per-run state in statics that outlive a test, as the Not now test
        // shows. Without this reset, one test's dismissal would hide the next test's prompt.
        NativeUpdatePrompt.resetSessionStateForTesting();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
        PackageInfo app = new PackageInfo();
        app.packageName = activity.getPackageName();
        app.versionName = "1.0.0";
        shadowOf(activity.getPackageManager()).installPackage(app);
        // Each test starts with a fresh fake store that offers available version code 2.
        ShadowAppUpdateManagerFactory.store = new FakeAppUpdateManager(activity);
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(2);
    }

    private void start(String config) throws Exception {
        CapacitorUpdaterPlugin plugin = new CapacitorUpdaterPlugin();
        plugin.attach(activity, new PluginConfig(new JSONObject(config)));
        plugin.load();
        // idle() runs what is already due on the main looper but does not advance the clock, so
        // delayed prompts are still pending afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForDialog(long millis) {
        // The clock moves forward by millis and every task that falls due runs. The latest dialog
        // is returned even if it was created by an earlier start() in the same test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the plugin with an update check and waits until the check has posted a prompt, or for up to two seconds. */
    private void startChecking(String updateUrl) throws Exception {
        start("{nativeUpdatePrompt: true, updateUrl: '" + updateUrl + "'}");
        // While the background check is still in flight, nothing is queued and the next task time
        // is zero. The loop polls every 20 ms, 100 times at most, which gives the two seconds.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(20);
        }
    }

    /** Checks against an update server that needs the given native version; returns its URL, where nothing listens now. */
    private String startCheckingServerNeeding(String minimumNativeVersion) throws Exception {
        UpdateServer server = new UpdateServer(minimumNativeVersion);
        try {
            startChecking(server.url());
        } finally {
            // The server is stopped once the check has posted, so the URL returned below refuses
            // connections. The unreachable-server test relies on that.
            server.stop();
        }
        return server.url();
    }

    private NativeUpdatePrompt prompt(String config) throws Exception {
        return new NativeUpdatePrompt(new PluginConfig(new JSONObject(config)), prefs, new Logger(), null);
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void storeUpdateShowsConfiguredPromptWhoseUpdateStartsImmediateUpdate() throws Exception {
        start(STORE_CHECK + ", nativeUpdatePromptTitle: '', nativeUpdatePromptMessage: 'Get 2.0',"
            + " nativeUpdatePromptUpdateButton: 'Go', nativeUpdatePromptLaterButton: 'Later'}");
        // No dialog at 599 ms and one at 600 ms pins the prompt's delay to exactly 600 ms.
        assertNull(waitForDialog(599));
        AlertDialog dialog = waitForDialog(1);

        // The empty configured title falls back to the default, while the other three strings are
        // used as given.
        assertEquals("Update available", shadowOf(dialog).getTitle());
        assertEquals("Get 2.0", shadowOf(dialog).getMessage());
        assertEquals("Go", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Showing the prompt records the native version and the time it was shown, which is what
        // the cooldown test later reads.
        assertEquals("1.0.0", prefs.getString(NativeUpdatePrompt.PREF_LAST_NATIVE_VERSION, null));
        assertTrue(prefs.getLong(NativeUpdatePrompt.PREF_LAST_SHOWN_MS, 0) > 0);
        // The Play info cached by the store check is what the Update button starts the update from.
        ShadowAppUpdateManagerFactory.store.setUpdateNotAvailable();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The immediate flow opens even though a fresh query would now find no update, so the
        // button must have used the cached info.
        assertTrue(ShadowAppUpdateManagerFactory.store.isImmediateFlowVisible());
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void notNowClosesPromptAndItStaysClosedForThatVersionThisRun() throws Exception {
        start(STORE_CHECK + "}");
        AlertDialog dialog = waitForDialog(600);
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // With the stored cooldown gone, only this run's record keeps the prompt away.
        prefs.edit().clear().commit();
        start(STORE_CHECK + "}");
        // The second start shows no new dialog, so the latest dialog is still the one dismissed
        // above.
        assertSame(dialog, waitForDialog(600));
    }

    @Test
    public void updateServerNeedingNewerNativeVersionPromptsAndUpdateOpensStoreListing() throws Exception {
        // The installed version 1.0.0 is below 2.0.0, so the server replies store_update_required
        // and the prompt follows 600 ms later.
        startCheckingServerNeeding("2.0.0");
        assertNull(waitForDialog(599));
        waitForDialog(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No Play Store here: the real AppUpdateManager fails, so the store listing opens.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeListingFallsBackToHttpsWhenNothingHandlesMarket() throws Exception {
        String listing = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(listing)), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        startCheckingServerNeeding("2.0.0");
        waitForDialog(600).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listing, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateCheckShowsNothingForCurrentNativeVersionOrUnreachableServer() throws Exception {
        // The server needs 1.0.0 and the app is at 1.0.0; the versions are equal, so the reply is
        // {} and no prompt shows. The second check hits the stopped server and only logs a
        // failure.
        String gone = startCheckingServerNeeding("1.0.0");
        assertNull(waitForDialog(600));
        startChecking(gone);
        assertNull(waitForDialog(600));
        // Entry 0 under the tag is the failure, so the {} reply from the first check left no log
        // there.
        assertTrue(ShadowLog.getLogsForTag("CapacitorUpdater").get(0).msg.startsWith("Update check failed"));
    }

    @Test
    public void storeUpdateBlockIsBreakingOrStoreUpdateRequiredOrDisabledAutoUpdate() throws Exception {
        assertTrue(NativeUpdatePrompt.isNativeStoreUpdateBlock(new JSObject("{breaking: true}")));
        assertTrue(NativeUpdatePrompt.isNativeStoreUpdateBlock(new JSObject("{message: 'store_update_required'}")));
        assertTrue(NativeUpdatePrompt.isNativeStoreUpdateBlock(new JSObject("{error: 'disable_auto_update_to_major'}")));
        // Near-miss values do not count: breaking false, and strings that only contain the trigger
        // words.
        assertFalse(NativeUpdatePrompt.isNativeStoreUpdateBlock(
            new JSObject("{breaking: false, message: 'store_update_required_soon', error: 'no_disable_auto_update'}")));
        assertFalse(NativeUpdatePrompt.isNativeStoreUpdateBlock(null));
    }

    @Test
    public void cooldownHoldsBackOnlyTheSameNativeVersion() throws Exception {
        NativeUpdatePrompt prompt = prompt("{}");
        long now = System.currentTimeMillis();
        prefs.edit().putString(NativeUpdatePrompt.PREF_LAST_NATIVE_VERSION, "1.0.0")
            .putLong(NativeUpdatePrompt.PREF_LAST_SHOWN_MS, now - TimeUnit.HOURS.toMillis(23)).commit();
        assertFalse(prompt.shouldShowForNativeVersion("1.0.0"));
        assertTrue(prompt.shouldShowForNativeVersion("1.0.1"));

        prefs.edit().putLong(NativeUpdatePrompt.PREF_LAST_SHOWN_MS, now - TimeUnit.HOURS.toMillis(25)).commit();
        assertTrue(prompt.shouldShowForNativeVersion("1.0.0"));
    }

    @Test
    public void countryFilterMatchesTheDeviceCountryAmongItsEntries() throws Exception {
        // A blank filter matches every country. Entries are split on commas, trimmed and matched
        // case-insensitively, so ' us ,de' matches under Robolectric's default en-US locale while
        // 'fr' does not.
        assertTrue(prompt("{nativeUpdatePromptCountry: ' '}").matchesCountryFilter());
        assertTrue(prompt("{nativeUpdatePromptCountry: ' us ,de'}").matchesCountryFilter());
        assertFalse(prompt("{nativeUpdatePromptCountry: 'fr'}").matchesCountryFilter());
    }
}
