/*
 * Runs the server-check path once from start to end, taking the Capacitor host's part by hand.
 * Where the tests assert on the dialog, this prints it. If the check or the prompt fails to
 * produce a dialog, it prints that instead.
 */
package ee.talteza.capacitor_updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.PluginConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import updateserver.UpdateServer;

/**
 * The example that starts it all: does the Capacitor host's part for an app at native version 1.0.0
 * against an update server whose newest bundle needs 2.0.0, then prints the prompt that shows.
 * Run it with {@code mvn -B -q test -Dtest=ExampleApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo app = new PackageInfo();
        app.packageName = activity.getPackageName();
        app.versionName = "1.0.0";
        // Installing this package info is what makes getNativeBuildVersion() return 1.0.0 instead
        // of null.
        shadowOf(activity.getPackageManager()).installPackage(app);

        UpdateServer server = new UpdateServer("2.0.0");
        CapacitorUpdaterPlugin plugin = new CapacitorUpdaterPlugin();
        // No store-check key is set here, so the Play query in load() is skipped and only the
        // server check runs.
        plugin.attach(activity, new PluginConfig(new JSONObject().put("nativeUpdatePrompt", true).put("updateUrl", server.url())));
        plugin.load();
        // Polling lasts up to 250 × 20 ms, which is five seconds, waiting for the background check
        // to queue something on the main looper.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(20);
        }
        // The clock is advanced 600 ms, the prompt's delay, so the queued dialog is actually
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The server is stopped only after the check has had its chance to finish.
        server.stop();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("No prompt shown");
            return;
        }
        System.out.println("Title:   " + shadowOf(dialog).getTitle());
        System.out.println("Message: " + shadowOf(dialog).getMessage());
        System.out.println("Buttons: [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
            + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}
