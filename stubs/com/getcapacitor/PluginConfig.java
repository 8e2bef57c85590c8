// Stand-in for Capacitor's PluginConfig: the plugin's section of the app's config, read with defaults.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {

    private final JSONObject config;

    public PluginConfig(JSONObject config) {
        this.config = config;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return config.optBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return config.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return config.optInt(key, defaultValue);
    }
}
