// Stand-in for Capacitor's Plugin, the base class a plugin extends. The host hands the plugin its
// activity and config with attach(), then calls load().
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private Activity activity;
    private PluginConfig config;

    public void attach(Activity activity, PluginConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public void load() {}

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public PluginConfig getConfig() {
        return config;
    }
}
