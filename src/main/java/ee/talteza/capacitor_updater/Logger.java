package ee.talteza.capacitor_updater;

import android.util.Log;

/** Writes the plugin's warnings and errors to the Android log under one tag. */
final class Logger {

    /**
     * Tests read warnings back by this tag, so keep it unchanged.
     */
    private static final String TAG = "CapacitorUpdater";

    void warn(String message) {
        Log.w(TAG, message);
    }

    void error(String message) {
        Log.e(TAG, message);
    }
}
